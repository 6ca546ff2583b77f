package org.cyvaro.avigenie.poi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.transit.CalendarStatus;
import org.cyvaro.avigenie.transit.MetroplexEntry;
import org.cyvaro.avigenie.transit.RouteDeparture;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.avigenie.transit.TransitStop;
import org.cyvaro.avigenie.util.GeoUtils;

/**
 * Merges transit departures from the nearest loadable metroplex into a POI list. register must run
 * first: transitStore is null until then, and reset or unregister would throw a
 * NullPointerException.
 */
public final class NearbyTransitFinder
{
	/**
	 * 48280.32 m is 30 miles (30 × 1609.344). Moving farther than this from the loaded metroplex's
	 * stored position unloads it.
	 */
	final float searchRadiusMeters = 48280.32f;

	/**
	 * 804.672 m is half a mile. After a failed metroplex load, no new lookup is tried until the
	 * location is farther than this from the failed spot.
	 */
	final float nearbyRadiusMeters = 804.672f;

	/**
	 * 91.44 m is 100 yards. Stop searches rerun only after moving half of that, 45.72 m.
	 */
	final float minMoveMeters = 91.44f;

	AVIGenieApplication app;

	TransitDatabase transitStore;

	boolean transitActive;

	Location transitLocation;

	Location lastQueryLocation;

	Location lastSearchLocation;

	ArrayList transitResults;

	BroadcastReceiver downloadReceiver;

	public NearbyTransitFinder()
	{
		this.app = null;
		this.transitStore = null;
		this.transitActive = false;
		this.transitLocation = null;
		this.lastQueryLocation = null;
		this.lastSearchLocation = null;
		this.transitResults = new ArrayList();
		this.downloadReceiver = new DownloadCompleteReceiver(this);
	}

	public final void register(final Context context)
	{
		// The context is cast to AVIGenieApplication, so it must be the application object.
		this.app = (AVIGenieApplication) context;
		this.transitStore = new TransitDatabase(context);
		this.transitActive = false;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_TRANSIT_DOWNLOAD_COMPLETE");

		LocalBroadcastManager.getInstance(app).registerReceiver(
				downloadReceiver, intentFilter);
	}

	public final void unregister()
	{
		reset();

		LocalBroadcastManager.getInstance(app).unregisterReceiver(
				downloadReceiver);
	}

	/**
	 * Returns a new list, and localPois itself is not changed. The copy is shallow, so it holds
	 * the same Place objects as localPois. Transit entries are added only while a metroplex is
	 * active.
	 */
	public final ArrayList getNearbyTransit(final Location currentLocation,
			final ArrayList localPois, final float searchRadius)
	{
		MetroplexEntry entry = null;
		ArrayList transitPois = null;

		transitPois = (ArrayList) localPois.clone();

		// check if no metroplex is loaded or the loaded one has been left
		if (transitActive == false
				|| (transitActive && currentLocation
						.distanceTo(transitLocation) > this.searchRadiusMeters))
		{
			// invalidate the transit database
			if (transitActive)
			{
				reset();
				transitActive = false;
			}

			// query the database if there was no failed query yet or we have
			// moved far enough away from the last failed one
			if (this.lastQueryLocation == null || currentLocation
					.distanceTo(this.lastQueryLocation) > this.nearbyRadiusMeters)
			{
				boolean dbSuccess = false;
				CalendarStatus calStatus;

				// search for nearby metroplexes
				ArrayList nearbyMetroplexes = transitStore
						.findNearbyMetroplexes(currentLocation);

				if (nearbyMetroplexes != null && nearbyMetroplexes.size() > 0)
				{
					// load the first one
					entry = (MetroplexEntry) nearbyMetroplexes.get(0);
					calStatus = this.transitStore.loadMetroplex(entry);

					if (calStatus == CalendarStatus.OK
							|| calStatus == CalendarStatus.EXPIRED)
					{
						dbSuccess = true;

						// store location of metroplex
						transitLocation = new Location("");
						transitLocation.setLatitude(entry.latitude);
						transitLocation.setLongitude(entry.longitude);
					}

				}

				if (dbSuccess)
				{
					// if the db load has been successful, invalidate the query
					// location
					// so that it will be queried the next time
					transitActive = true;
					lastQueryLocation = null;
				}
				else
				{
					// Remembering the failed spot throttles retries by nearbyRadiusMeters.
					lastQueryLocation = currentLocation;
				}
			}

		}
		// check if database is active
		if (transitActive)
		{
			// first remove the transit stations from the POI list
			removeTransitStations(transitPois);

			// search for nearby bus stops
			ArrayList nearbyStops = null;
			// Starts as the cache from the last stop search, which the reuse branch below needs.
			ArrayList closestDepartures = transitResults;

			if (lastSearchLocation == null
					|| (currentLocation.distanceTo(lastSearchLocation) >= this.minMoveMeters / 2))
			{
				closestDepartures = new ArrayList();
				nearbyStops = this.transitStore.findNearbyStops(
						currentLocation, 91);
				lastSearchLocation = new Location(currentLocation);
				// The cache always holds this search's departures, none when no stops were found.
				transitResults = closestDepartures;

				// Only when stops were found is the list sorted. Otherwise transitPois keeps the
				// order of localPois.
				if (nearbyStops != null && nearbyStops.size() > 0)
				{
					Iterator iterator = nearbyStops.iterator();

					while (iterator.hasNext())
					{
						TransitStop transitStop = (TransitStop) iterator.next();
						RouteDeparture closestDeparture;

						closestDeparture = this.transitStore
								.getNextRouteDeparture(transitStop.stopId);

						if (closestDeparture != null)
						{
							float distance = currentLocation
									.distanceTo(transitStop.location);

							// searchRadius is the caller's limit, separate from the fixed radii
							// above. Stops beyond it are dropped even when they have a departure.
							if (distance <= searchRadius)
							{
								// Joins short name, long name and headsign with spaces, skipping
								// null or empty parts. For example, short name "12" and headsign
								// "Downtown" give "12 Downtown".
								StringBuilder nameBuilder = new StringBuilder(
										80);

								if (closestDeparture.routeShortName != null
										&& closestDeparture.routeShortName
												.length() > 0)
								{
									nameBuilder.append(
											AppHelper.localize(
													AppHelper.getLocale(),
													closestDeparture.routeShortName))
											.append(' ');
								}

								if (closestDeparture.routeLongName != null
										&& closestDeparture.routeLongName
												.length() > 0)
								{
									nameBuilder.append(
											AppHelper.localize(
													AppHelper.getLocale(),
													closestDeparture.routeLongName))
											.append(' ');
								}

								if (closestDeparture.tripHeadsign != null
										&& closestDeparture.tripHeadsign
												.length() > 0)
								{
									nameBuilder.append(AppHelper.localize(
											AppHelper.getLocale(),
											closestDeparture.tripHeadsign));
								}

								Place newPoi = new Place(
										nameBuilder.toString(),
										transitStop.location.getLatitude(),
										transitStop.location.getLongitude());
								newPoi.setDistance(distance);
								newPoi.setBearing(currentLocation
										.bearingTo(transitStop.location));
								newPoi.setDepartureTime(closestDeparture.departureTime);
								newPoi.setDirection(transitStop.direction);
								newPoi.setCategory("transit_station");
								closestDepartures.add(newPoi);
							}
						}
					}

					transitPois.addAll(transitResults);
					Collections.sort(transitPois, DistanceComparator.BY_DISTANCE);
				}

			}
			else
			{
				// reuse the departures of the last search for the current location
				GeoUtils.setDistances(currentLocation, closestDepartures);
				transitPois.addAll(closestDepartures);
				Collections.sort(transitPois, DistanceComparator.BY_DISTANCE);
			}
		}
		return transitPois;
	}

	private static void removeTransitStations(final ArrayList pois)
	{
		// Walking backwards keeps removal by index from skipping the element that shifts into the
		// freed slot. The check uses contains, so any category containing "transit_station" is
		// removed.
		for (int index = pois.size() - 1; index >= 0; --index)
		{
			Place poiItem = (Place) pois.get(index);

			if (poiItem.getCategory() != null
					&& poiItem.getCategory().contains("transit_station"))
			{
				pois.remove(index);
			}
		}
	}

	/**
	 * Leaves lastQueryLocation and transitResults untouched.
	 */
	public final void reset()
	{
		this.transitStore.close();
		this.transitLocation = null;
		this.transitActive = false;
		this.lastSearchLocation = null;
	}

}
