/*
 * Answers transit questions from SQLite files in the app's data directory. An index database lists
 * metroplexes near a location, and one per-metroplex database, opened by loadMetroplex, answers
 * stop, route, trip and departure queries. Opening either kind of file first starts a background
 * refresh check, so a read may use the older file while a newer one downloads. loadMetroplex must
 * run first: it keeps the open database and sets referenceTime, which later queries treat as now
 * when the feed is outside its service period. getNextTripDeparture sets usePreviousServiceDay,
 * which getDepartureTimes then reads, so their call order matters.
 */
package org.cyvaro.avigenie.transit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.format.Time;

import java.io.File;
import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.nearbyonline.R;

/**
 * Holds at most one open metroplex database at a time; each loadMetroplex call closes the previous
 * one before opening the next.
 */
public final class TransitDatabase {
	/**
	 * Ends with a slash. It is package-visible so DatabaseUpdater can check and download files
	 * here.
	 */
	String dataDirectory;
	private String databaseName;
	private String baseUrl;
	/**
	 * The metroplex database opened read-only by loadMetroplex; it is null after close() or after
	 * a failed load.
	 */
	private SQLiteDatabase database;
	/**
	 * Time treated as now by the timetable queries. It is the real time when the calendar is
	 * current, and otherwise the same weekday and clock time near the middle of the service
	 * period. loadMetroplex sets it on every path that leaves the database open.
	 */
	private Time referenceTime;
	/**
	 * Result of the last loadMetroplex; null before the first call.
	 */
	private CalendarStatus status;
	/**
	 * True while getNextTripDeparture's match came from the previous day's late service.
	 * getDepartureTimes reads it to decide whether early-morning times belong to the day before.
	 */
	private boolean usePreviousServiceDay = true;

	/**
	 * Calendar column names indexed by Time.weekDay (0 is Sunday), independent of the locale.
	 */
	private static final String[] dayColumns = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
	
	/**
	 * Package-visible for DatabaseUpdater, which starts the download service with it.
	 */
	Context context;

	public TransitDatabase(Context context) {
		this.context = context;

		// The application context must be an AVIGenieApplication, which supplies the data path
		// here and the preferences in checkForUpdate.
		AVIGenieApplication application = (AVIGenieApplication)context.getApplicationContext();
		
		dataDirectory = application.getDataPath() + "/";
		databaseName = "transit.db";
		baseUrl = "http://maps.transit.example/Transit/1.1/";
	}
	
	/**
	 * Searches the metroplex index for areas within 30 miles, nearest first, with one entry per
	 * database filename. Returns null when the index file is missing, for example before its first
	 * download finishes, and an empty list when currentLocation is null.
	 */
	public final ArrayList findNearbyMetroplexes(Location currentLocation) {
		ArrayList<MetroplexEntry> metroplexes = null;
		// The refresh runs on its own thread, so the file checked below may still be the old one
		// or absent.
		checkForUpdate(baseUrl, databaseName);
		
		File databaseFile = new File(dataDirectory, databaseName);
		if (!databaseFile.exists()) {
			return metroplexes;
		}
		// Without a location no metroplex is near
		if (currentLocation == null) {
			return new ArrayList<MetroplexEntry>();
		}
		
		// The index is opened and closed within this call and never touches the metroplex database
		// field.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);


		double currentLatitude = currentLocation.getLatitude();
		double currentLongitude = currentLocation.getLongitude();
		
		// Only select the metroplexes less than 30 miles away.
		double dsq = Math.pow(30, 2);
		
		// Worked example: 0.2 degrees due north gives 0.04 × 4761 = 190.44 square miles, about
		// 13.8 miles, which is under the limit of 30² = 900. The cos² factor is computed in Java
		// and inserted into the SQL as a number. GROUP BY filename keeps one row per file.
		String queryString = "SELECT " +
				"metroplex_id, " +
				"lat, " +
				"lon, " +
				"filename, " +
				// Squared distance in miles (69 miles per degree), correcting longitude for latitude.
				"(" +
					"ABS(lat - " + currentLatitude + ")*" +
					"ABS(lat - " + currentLatitude + ")+" +
					"ABS(lon - " + currentLongitude + ")*" +
					"ABS(lon - " + currentLongitude + ")*" +
					Math.pow(Math.cos(currentLatitude * 0.017453277777777776), 2) +
				")*4761 AS distsq " +
				"FROM metroplexes " +
				"WHERE distsq < " +
				dsq + " " +
				"GROUP BY filename " +
				"ORDER BY distsq;";
		
		Cursor cursor = database.rawQuery(queryString, null);
		metroplexes = new ArrayList<MetroplexEntry>();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			MetroplexEntry metroplex = new MetroplexEntry(this);
			metroplex.metroplexId = cursor.getLong(0);
			metroplex.latitude = cursor.getDouble(1);
			metroplex.longitude = cursor.getDouble(2);
			metroplex.filename = cursor.getString(3);
			metroplexes.add(metroplex);
		}
		cursor.close();
		database.close();
		return metroplexes;
	}
	
	/**
	 * Opens the database named by metroplex.filename plus ".db" and classifies its calendar. The
	 * result is EXPIRED when no service ends after yesterday, PREMATURE when none has started, OK
	 * otherwise, and UNAVAILABLE when the file is missing or any step fails. On OK, referenceTime
	 * is now. On EXPIRED or PREMATURE it is moved into the service period so timetable queries
	 * still return rows. The database stays open unless the result is UNAVAILABLE.
	 */
	public final CalendarStatus loadMetroplex(MetroplexEntry metroplex) {
		// Closing first means a failed load leaves no database open, so guarded queries return
		// null rather than reading the previous metroplex.
		close();

		Time now = new Time();
		now.setToNow();

		CalendarStatus status = CalendarStatus.UNAVAILABLE;

		try {
			String filename = metroplex.filename + ".db";
			// A download started here only replaces the file later; this call opens whatever file
			// exists now.
			checkForUpdate(baseUrl, filename);

			File databaseFile = new File(dataDirectory, filename);
			if (databaseFile.exists()) {
				database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// end_date is compared with one day before the local now, so a period whose end
				// date is today still counts as current.
				Cursor calendar = database.rawQuery("SELECT * FROM calendar WHERE JULIANDAY(end_date) > (JULIANDAY('now', 'localtime') - 1.0)", null);
				int calendarCount = calendar.getCount();
				calendar.close();
				if (calendarCount <= 0) {
					status = CalendarStatus.EXPIRED;
				} else {
					// One calendar row that has already started is enough for OK.
					Cursor earlyCursor = database.rawQuery("SELECT * FROM calendar WHERE JULIANDAY(start_date) < JULIANDAY('now')", null);
					if (earlyCursor.getCount() > 0) {
						status = CalendarStatus.OK;
					} else {
						status = CalendarStatus.PREMATURE;
					}
					earlyCursor.close();
				}
				
				if (status != CalendarStatus.OK) {
					// Query the database to get a day in the middle of the service period.
					Time middleDate = new Time();
					// Averages the earliest start and the latest end as Julian days. getInt drops
					// the fraction, so 100.5 and 132.5 give 116.
					Cursor c = database.rawQuery("SELECT (MIN(JULIANDAY(start_date)) + MAX(JULIANDAY(end_date))) / 2 FROM calendar;", null);
					if (c.getCount() == 1) {
						c.moveToFirst();
						middleDate.setJulianDay(c.getInt(0));
						// Keeps the middle date but takes the current clock time, so hour-based
						// rules such as the before-04:00 check in getNextTripDeparture behave as
						// they would today.
						middleDate.set(now.second, now.minute, now.hour, middleDate.monthDay, middleDate.month, middleDate.year);
						middleDate.normalize(false);
						
						// Move forward to set the proper day of the week.
						while (middleDate.weekDay != now.weekDay) {
							// Advances one day per pass, at most six. A Wednesday middle date with
							// today a Friday takes two passes, so weekday-column queries match
							// today's weekday.
							middleDate.set(middleDate.second, middleDate.minute, middleDate.hour, middleDate.monthDay + 1, middleDate.month, middleDate.year);
							middleDate.normalize(false);
						}
						
						// Returns with the database left open so the timetable queries can run
						// against the shifted reference time.
						referenceTime = middleDate;
						c.close();
						this.status = status;
						return status;
					}
					c.close();
					// Without a usable middle date the database is closed and the load counts as
					// UNAVAILABLE.
					close();
					status = CalendarStatus.UNAVAILABLE;
					this.status = status;
				} else {
					// An OK feed uses the real current time.
					referenceTime = now;
					this.status = status;
				}
			} else {
				this.status = status;
			}
		} catch (Exception e) {
			// If there is an error then we treat it as if the database were unavailable.
			close();
			e.printStackTrace();
			status = CalendarStatus.UNAVAILABLE;
			this.status = status;
		}
		return status;
	}
	
	public final CalendarStatus getStatus() {
		return status;
	}

	/**
	 * Reads the agency name from the first row of the agency table; null when no database is open.
	 */
	public final String getAgencyName() {
		String name = null;
		if (database != null && database.isOpen()) {
			String queryString = "SELECT agency_name FROM agency LIMIT 1";
			Cursor cursor = database.rawQuery(queryString, null);
			cursor.moveToFirst();
			name = cursor.getString(0);
			cursor.close();
		}
		return name;
	}

	/**
	 * The transit URL preference, when set, replaces baseUrl as the download root. Each call
	 * starts a new DatabaseUpdater thread and returns without waiting for it.
	 */
	private void checkForUpdate(String baseUrl, String filename) {
		String url = ((AVIGenieApplication)context.getApplicationContext()).getPrefs().getString(context.getString(R.string.settings_key_transit_url), baseUrl);
		new DatabaseUpdater(this, filename, url).start();
	}

	/**
	 * Negating JULIANDAY sorts descending, so the latest start_date among the calendar rows is
	 * returned. Null with no rows or no open database.
	 */
	public final String getStartDate() {
		String startDate = null;
		if (database != null && database.isOpen()) {
			String queryString = "SELECT start_date FROM calendar ORDER BY -JULIANDAY(start_date);";
			Cursor cursor = database.rawQuery(queryString, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				startDate = cursor.getString(0);
			}
			cursor.close();
		}
		return startDate;
	}

	/**
	 * Ascending order makes this the earliest end_date among the calendar rows; null with no rows
	 * or no open database.
	 */
	public final String getEndDate() {
		String endDate = null;
		if (database != null && database.isOpen()) {
			String queryString = "SELECT end_date FROM calendar ORDER BY JULIANDAY(end_date);";
			Cursor cursor = database.rawQuery(queryString, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				endDate = cursor.getString(0);
			}
			cursor.close();
		}
		return endDate;
	}

	/**
	 * Keeps stops inside a box of half-width radius around the location, nearest first. Degree
	 * differences are scaled by 111120 per degree, and longitude also by cos(latitude), before
	 * being compared with radius. currentLocation must not be null here. Returns null with no open
	 * database.
	 */
	public final ArrayList findNearbyStops(Location currentLocation, int radius) {
		ArrayList<TransitStop> stops = null;
		if (database != null && database.isOpen()) {
			double currentLatitude = currentLocation.getLatitude();
			double currentLongitude = currentLocation.getLongitude();
			// At 60 degrees latitude cos is 0.5, so a stop 0.01 degrees east scores 0.01 × 0.5 ×
			// 111120 = 555.6 against radius. The ordering uses squared degree differences with
			// longitude weighted by cos², the same correction without the scale.
			String queryString = "SELECT " +
					"stops.stop_id, " +
					"stop_name, " +
					"stop_lat, " +
					"stop_lon, " +
					"stop_direction " +
					"FROM stops " +
					"WHERE (ABS(stop_lat - " + currentLatitude + ")*111120) < " + radius + " " +
					"AND (ABS(stop_lon - " + currentLongitude + ")*" + Math.cos(Math.toRadians(currentLatitude)) + "*111120) < " + radius + " " +
					"ORDER BY " +
						"(stop_lat - " + currentLatitude + ") * (stop_lat - " + currentLatitude + ") + " +
						"(stop_lon - " + currentLongitude + ") * (stop_lon - " + currentLongitude + ")" +
						" * " + Math.pow(Math.cos(Math.toRadians(currentLatitude)), 2);
			
			Cursor cursor = database.rawQuery(queryString, null);

			stops = new ArrayList<TransitStop>();

			cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                	TransitStop stop = new TransitStop();
                	stop.stopId = cursor.getLong(0);
                	stop.name = cursor.getString(1);
                	
                	// The provider name is left empty because these positions come from the
                	// database.
                	Location location = new Location("");
                	location.setLatitude(cursor.getDouble(2));
                	location.setLongitude(cursor.getDouble(3));

                	stop.location = location;
                	stop.direction = cursor.getFloat(4);

                	stops.add(stop);
            }
            cursor.close();
		}
		return stops;
	}

	/**
	 * Finds the earliest stop time after the current clock minute on any trip whose service runs
	 * on today's weekday. It ignores calendar dates and referenceTime and returns null when
	 * nothing matches or no database is open.
	 */
	public final Time getNextDeparture(long stopId) {
		Time departureTime = null;
		if (database != null && database.isOpen()) {
			Time now = new Time();
			now.setToNow();
			String dayColumnName = dayColumns[now.weekDay];
			// This will calculate the next set of stop times
			String queryString = "SELECT departure_time FROM stop_times LEFT JOIN trips ON stop_times.trip_id = trips.trip_id LEFT JOIN calendar ON trips.service_id = calendar.service_id " +
					"WHERE stop_id = " + stopId + " AND " + dayColumnName + " = 1 AND departure_time > '" + now.format("%H:%M") + "' ORDER BY departure_time LIMIT 1";
			Cursor cursor = database.rawQuery(queryString, null);
			if (cursor.getCount() <= 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				departureTime = new Time();
				// The result holds only a time of day, placed on 1970-01-01.
				departureTime.parse3339("1970-01-01T" + cursor.getString(0));
				cursor.close();
			}
		}
		return departureTime;
	}

	/**
	 * Runs the same search as getNextDeparture and also returns the route names and trip headsign
	 * of the first match. Null when nothing later matches or no database is open.
	 */
	public final RouteDeparture getNextRouteDeparture(long stopId) {
		RouteDeparture departure = null;
		if (database != null && database.isOpen()) {
			RouteDeparture found = new RouteDeparture(this);
			Time now = new Time();
			now.setToNow();
			String dayColumnName = dayColumns[now.weekDay];
			// This will calculate the next set of stop times
			String queryString = "SELECT departure_time, route_short_name, route_long_name, trip_headsign FROM stop_times LEFT JOIN trips ON stop_times.trip_id = trips.trip_id LEFT JOIN calendar ON trips.service_id = calendar.service_id LEFT JOIN routes ON trips.route_id = routes.route_id " +
					"WHERE stop_id = " + stopId + " AND " + dayColumnName + " = 1 AND departure_time > '" + now.format("%H:%M") + "' ORDER BY departure_time LIMIT 1";
			Cursor cursor = database.rawQuery(queryString, null);
			if (cursor.getCount() <= 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				Time time = new Time();
				time.parse3339("1970-01-01T" + cursor.getString(0));
				found.departureTime = time;
				found.routeShortName = cursor.getString(1);
				found.routeLongName = cursor.getString(2);
				found.tripHeadsign = cursor.getString(3);
				cursor.close();
				departure = found;
			}
		}
		return departure;
	}

	/**
	 * Returns the first trip on the route and headsign that leaves the stop after now's HH:MM,
	 * using the weekday column the caller chose. The headsign is bound as a parameter, and
	 * String.valueOf turns a null headsign into the text "null". Callers must have checked that
	 * the database is open.
	 */
	private TripDeparture findTripDeparture(long routeId, long stopId, String headsign, Time now, String dayColumnName) {
		TripDeparture departure = null;
		// This will calculate the next set of stop times
		String queryString = "SELECT trips.trip_id, departure_time FROM trips LEFT JOIN stop_times ON trips.trip_id = stop_times.trip_id LEFT JOIN calendar ON trips.service_id = calendar.service_id " +
				"WHERE route_id = " + routeId + " AND stop_id = " + stopId + " AND trip_headsign = ? AND " + dayColumnName + " = 1 AND departure_time > '" + now.format("%H:%M") + "' ORDER BY departure_time";
		
		Cursor cursor = database.rawQuery(queryString, new String[] { String.valueOf(headsign) });
		if (!cursor.moveToFirst()) {
			cursor.close();
		} else {
			departure = new TripDeparture(this);
			departure.departureTime = new Time(Time.getCurrentTimezone());
			departure.tripId = cursor.getLong(0);
			departure.departureTime.setToNow();
			// format3339(true) gives only the date part, so the time is dated with the real
			// current date rather than referenceTime's, and is then normalized.
			departure.departureTime.parse3339(departure.departureTime.format3339(true) + "T" + cursor.getString(1));
			departure.departureTime.normalize(false);
			cursor.close();
		}
		return departure;
	}
	
	/**
	 * Decides which service day now belongs to before searching, and records that choice in
	 * usePreviousServiceDay for getDepartureTimes. Before 04:00 it first tries the previous day's
	 * weekday with the clock time plus 24 hours, then falls back to referenceTime itself. When
	 * nothing matches it returns a placeholder rather than null; it returns null only when no
	 * database is open.
	 */
	public final TripDeparture getNextTripDeparture(long routeId, long stopId, String headsign) {
		TripDeparture departure = null;
		if (database != null && database.isOpen()) {
			Time now = new Time(Time.getCurrentTimezone());

			if (referenceTime.hour < 4) {
				// Treat "now" as being 24 hours before to look for last night's service
				usePreviousServiceDay = true;
				now.set(referenceTime);
				// For a reference time of Tuesday 01:30 this moves to Monday 01:30 and picks the
				// Monday column.
				now.set(now.second, now.minute, now.hour, now.monthDay - 1, now.month, now.year);
				now.normalize(false);
				String dayColumnName = dayColumns[now.weekDay];
				// The hour is set after the weekday is read and is not normalized, so the date
				// stays Monday's while the hour becomes 25.
				now.set(now.second, now.minute, now.hour + 24, now.monthDay, now.month, now.year);
				departure = findTripDeparture(routeId, stopId, headsign, now, dayColumnName);
				if (departure == null) {
					// Treat "now" as being the reference time.
					usePreviousServiceDay = false;
					now.set(referenceTime);
					departure = findTripDeparture(routeId, stopId, headsign, now, dayColumns[now.weekDay]);
				}
			} else {
				// Look for today's service.
				usePreviousServiceDay = false;
				now.set(referenceTime);
				departure = findTripDeparture(routeId, stopId, headsign, now, dayColumns[now.weekDay]);
			}
			
			if (departure == null) {
				// A placeholder result counts as same-day service for getDepartureTimes.
				usePreviousServiceDay = false;
				departure = new TripDeparture(this);
				departure.departureTime = new Time(Time.getCurrentTimezone());
				// Year 3000 marks that no departure was found.
				departure.departureTime.set(0, 0, 0, 0, 0, 3000);
			}
		}
		return departure;
	}

	/**
	 * Uses referenceTime's date and weekday, so results exist even for EXPIRED or PREMATURE feeds.
	 * GROUP BY route and headsign returns one row per route and headsign, with tripId and sequence taken from one
	 * of its trips. Returns null with no open database.
	 */
	public final ArrayList getRoutesForStop(long stopId) {
		ArrayList<TripInfo> trips = null;
		if (database != null && database.isOpen()) {
			// Use the date of the reference time:

			String date = referenceTime.format("%Y-%m-%d");

			String dayColumnName = dayColumns[referenceTime.weekDay];
			// start_date is inclusive and end_date exclusive, so a period whose end date equals
			// the reference date does not match.
			String queryString = "SELECT trip_headsign, route_short_name, route_long_name, trips.route_id, stop_times.trip_id, stop_sequence "+
					"FROM stop_times LEFT JOIN trips ON stop_times.trip_id = trips.trip_id " +
					"LEFT JOIN routes ON trips.route_id = routes.route_id " +
					"LEFT JOIN calendar ON trips.service_id = calendar.service_id " +
					"WHERE stop_id = " + stopId + " AND " + dayColumnName + " = 1 AND " +
					"JULIANDAY(start_date) <= JULIANDAY('" + date + "') AND JULIANDAY(end_date) > JULIANDAY('" + date + "') " +
					"GROUP BY trips.route_id, trip_headsign";
			
			Cursor cursor = database.rawQuery(queryString, null);

			trips = new ArrayList<TripInfo>();

			cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
            	TripInfo trip = new TripInfo(this);
            	
            	trip.headsign = cursor.getString(0);
            	trip.shortName = cursor.getString(1);
            	trip.longName = cursor.getString(2);
            	trip.routeId = cursor.getLong(3);
            	trip.tripId = cursor.getLong(4);
            	trip.sequence = cursor.getLong(5);

            	trips.add(trip);
            }
            cursor.close();
		}
		return trips;
	}
	
	/**
	 * Returns the stop with the next higher stop_sequence on the trip. Null at the trip's last
	 * stop or with no open database.
	 */
	public final TransitStop getNextStopOnTrip(long tripId, long stopSequence) {
		TransitStop stop = null;
		if (database != null && database.isOpen()) {
			String queryString = "SELECT stops.stop_id, stop_name, stop_lat, stop_lon FROM stop_times " +
					"LEFT JOIN stops ON stop_times.stop_id = stops.stop_id " +
					"WHERE trip_id = " + tripId + " AND " +
					"stop_sequence > " + stopSequence + " " +
					"ORDER BY stop_sequence LIMIT 1";
			Cursor cursor = database.rawQuery(queryString, null);
			if (cursor.getCount() != 1) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				stop = new TransitStop();
				stop.stopId = cursor.getLong(0);
				stop.name = cursor.getString(1);
				Location location = new Location("");
				location.setLatitude(cursor.getDouble(2));
				location.setLongitude(cursor.getDouble(3));
				// direction is not selected, so it stays 0.
				stop.location = location;
				cursor.close();
			}
		}
		return stop;
	}

	/**
	 * Sorting by negated stop_sequence picks the closest lower sequence, the stop just before.
	 * Null at the trip's first stop or with no open database.
	 */
	public final TransitStop getPreviousStopOnTrip(long tripId, long stopSequence) {
		TransitStop stop = null;
		if (database != null && database.isOpen()) {
			String queryString = "SELECT stops.stop_id, stop_name, stop_lat, stop_lon FROM stop_times " +
					"LEFT JOIN stops ON stop_times.stop_id = stops.stop_id " +
					"WHERE trip_id = " + tripId + " AND " +
					"stop_sequence < " + stopSequence + " " +
					"ORDER BY -stop_sequence LIMIT 1";
			Cursor cursor = database.rawQuery(queryString, null);
			if (cursor.getCount() != 1) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				stop = new TransitStop();
				stop.stopId = cursor.getLong(0);
				stop.name = cursor.getString(1);
				Location location = new Location("");
				location.setLatitude(cursor.getDouble(2));
				location.setLongitude(cursor.getDouble(3));
				stop.location = location;
				cursor.close();
			}
		}
		return stop;
	}

	/**
	 * Lists every stop of the trip in stop_sequence order, with both times dated to today's real
	 * date. Unlike the guarded queries, it requires loadMetroplex to have left a database open.
	 */
	public final ArrayList getStopTimesForTrip(long tripId) {
		String queryString = "SELECT stop_times.stop_id, arrival_time, departure_time, stop_name, stop_lat, stop_lon, stop_direction FROM stop_times " +
				"LEFT JOIN stops ON stop_times.stop_id = stops.stop_id " +
				"WHERE trip_id = " + tripId + " ORDER BY stop_sequence;";
		Cursor cursor = database.rawQuery(queryString, null);
		
    	ArrayList<StopTime> possibleStops = new ArrayList<StopTime>();
    	
    	cursor.moveToPosition(-1);
    	while (cursor.moveToNext()) {
    		StopTime stopTime = new StopTime();
    		stopTime.stopId = cursor.getLong(0);
    		stopTime.arrivalTime = new Time(Time.getCurrentTimezone());
    		stopTime.arrivalTime.setToNow();
    		// The date part comes from setToNow, so times are placed on today regardless of
    		// referenceTime.
    		stopTime.arrivalTime.parse3339(stopTime.arrivalTime.format("%Y-%m-%d") + "T" + cursor.getString(1));

    		stopTime.departureTime = new Time(Time.getCurrentTimezone());
    		stopTime.departureTime.setToNow();
    		stopTime.departureTime.parse3339(stopTime.departureTime.format("%Y-%m-%d") + "T" + cursor.getString(2));

    		stopTime.stopName = cursor.getString(3);

    		stopTime.location = new Location("");
    		stopTime.location.setLatitude(cursor.getDouble(4));
    		stopTime.location.setLongitude(cursor.getDouble(5));

    		stopTime.direction = cursor.getFloat(6);

    		possibleStops.add(stopTime);
    	}
    	cursor.close();
    	return possibleStops;
	}
	
	/**
	 * Lists every departure of the route and headsign at the stop on current's service day, in
	 * departure_time order. It changes the caller's current when it shifts to the previous day.
	 * The validity window uses referenceTime's date, while the weekday comes from current. Returns
	 * null with no open database and an empty list when nothing matches.
	 */
	public final ArrayList getDepartureTimes(long stopId, long routeId, String headsign, Time current) {
		if (database != null && database.isOpen()) {
			String dayColumnName = dayColumns[current.weekDay];
			// Applies only when getNextTripDeparture last chose the previous service day. At
			// Tuesday 02:00, current becomes Monday with hour 26, and the Monday column is used.
			if (current.hour < 4 && usePreviousServiceDay) {
				// Treat "now" as being 24 hours before to look for last night's service
				current.set(current.second, current.minute, current.hour, current.monthDay - 1, current.month, current.year);
				current.normalize(false);
				dayColumnName = dayColumns[current.weekDay];
				current.set(current.second, current.minute, current.hour + 24, current.monthDay, current.month, current.year);
			}
			
			String date = referenceTime.format("%Y-%m-%d");

			String queryString = "SELECT departure_time FROM stop_times " +
					"LEFT JOIN trips ON stop_times.trip_id = trips.trip_id " +
					"LEFT JOIN routes ON trips.route_id = routes.route_id " +
					"LEFT JOIN calendar ON trips.service_id = calendar.service_id AND routes.route_id = " + routeId + " " +
					"WHERE stop_id = " + stopId + " AND trip_headsign = ? AND " +
					"JULIANDAY(start_date) <= JULIANDAY('" + date + "') " +
					" AND JULIANDAY(end_date) > JULIANDAY('" + date + "') " +
					" AND calendar." + dayColumnName + " = 1 ORDER BY departure_time";

			Cursor cursor = database.rawQuery(queryString, new String[] { String.valueOf(headsign) });
			ArrayList<Time> departureTimes = new ArrayList<Time>();
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				Time time = new Time(Time.getCurrentTimezone());
				// Each time is dated with current's date, which after the shift is the previous
				// day, and is then normalized.
				time.parse3339(current.format("%Y-%m-%d") + "T" + cursor.getString(0));
				time.normalize(false);
				departureTimes.add(time);
			}
			cursor.close();
			return departureTimes;
		}
		return null;
	}
	
	/**
	 * Does nothing when no database is open. Afterwards every query guarded by the open check
	 * returns null until the next successful loadMetroplex.
	 */
	public final void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
