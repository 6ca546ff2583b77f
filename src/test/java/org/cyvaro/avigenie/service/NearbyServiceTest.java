/*
 * Runs NearbyService end to end under Robolectric, the way a screen uses it. A stub HTTP server
 * answers the places and transit URLs, and map data is written to the app's data-source file.
 * Fixes enter through the shadow LocationManager, and sensor events through the shadow
 * SensorManager. The screen listener keeps each field id's latest display text in rows, and said()
 * joins everything the shadow text-to-speech engine has spoken. Results are posted back to the
 * main looper, which runs only when idled, so send, waitFor and settle alternate short sleeps with
 * idling. setUp runs before each bind and points the URLs at the server, adds the sensors and
 * finishes speech initialisation.
 */
package org.cyvaro.avigenie.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.ToneGenerator;
import org.cyvaro.avigenie.activity.DisclaimerActivity;
import org.cyvaro.avigenie.activity.NearbyActivity;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.activity.FavoritesStore;
import org.cyvaro.avigenie.guidance.PlaceNames;
import org.cyvaro.avigenie.poi.Favorite;
import org.cyvaro.avigenie.util.GeoUtils;
import org.cyvaro.nearbyonline.R;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.StubServer;

/** The readout as a screen joins it: bound NearbyService, fixes in, rows and speech out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NearbyServiceTest.ToneTrack.class)
public class NearbyServiceTest {
	/** Keeps the last samples played, so a test can hear the geobeam tone's pitch. */
	@Implements(AudioTrack.class)
	public static class ToneTrack extends ShadowAudioTrack {
		/**
		 * Copy of the samples from the most recent short write; setUp clears it so a test never
		 * reads another test's tone.
		 */
		static short[] played;

		/**
		 * Stands in for the native write so samples are captured, not played; returning size
		 * reports every sample as written.
		 */
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			played = data.clone();
			return size;
		}
	}

	static final double LAT = 47.37690, LON = 8.54170; // Central Cafe: about 27 m north-east
	static StubServer server;
	AVIGenieApplication app;
	NearbyService service;
	NearbyController binder;
	/**
	 * Starts at the wall clock, and each fix() moves it forward by its gap, so fix times always
	 * increase and send can recognise a fix by its time.
	 */
	long time = System.currentTimeMillis();
	/**
	 * Keyed by field id. Each update carries only some fields, so a row keeps its last text until
	 * a later update sends it again.
	 */
	final Map<Integer, String> rows = new HashMap<Integer, String>();
	final List<String> events = new ArrayList<String>();

	/** Records what a screen gets; like the main screen it takes over the bearing when the compass starts. */
	final NearbyListener screen = new NearbyListener() {
		public boolean isReady() { binder.suspendUpdates(); return true; }
		public void reset() { events.add("compass off"); }
		public void onProvider(String provider) { }
		// Only the fields present in this update are overwritten.
		public void onData(LinkedHashMap fields, long t) {
			for (Object id : fields.keySet())
				rows.put((Integer) id, ((PlaceNames) fields.get(id)).display);
		}
		public boolean canStart(boolean soundless) { return true; }
		public void setGeobeam(boolean silent) { events.add("geobeam " + silent); }
		public void stop() { events.add("geobeam off"); }
		public boolean isActive() { return true; }
	};

	@BeforeClass
	public static void startServer() throws IOException { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	@Before
	public void setUp() {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		// Both services point at the stub server, the transit one under a transit/ path.
		pref(R.string.settings_key_places_url, server.baseUrl());
		pref(R.string.settings_key_transit_url, server.baseUrl() + "transit/");
		app.setBooleanPref(app.getString(R.string.settings_key_metric), true);
		// The orientation-sensor path serves compassOnAndOff; the geobeam tests turn this off and
		// drive the accelerometer and magnetometer instead.
		app.setBooleanPref(app.getString(R.string.settings_key_old_orientation), true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's SensorManager has no sensors of its own, so these three types are added
		// for getDefaultSensor and listener registration.
		for (int type : new int[] { Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION })
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		// Completes the most recent speech engine's initialisation with SUCCESS, so the app's
		// engine is ready to speak.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ToneTrack.played = null;
	}

	/**
	 * Uses commit rather than apply so the value is stored before the next step reads it.
	 */
	void pref(int key, String value) { app.getPrefs().edit().putString(app.getString(key), value).commit(); }

	/** Binds the service and pushes the options as the main screen's connection does. */
	void bind(boolean places, boolean favorites, boolean transit) {
		service = Robolectric.buildService(NearbyService.class).create().get();
		binder = (NearbyController) service.onBind(new Intent());
		binder.registerListener(screen);
		binder.setNearbyPlaces(places);
		binder.setNearbyFavorites(favorites);
		binder.setDetailedTransit(transit);
		binder.setRadius(500);
		HashSet all = new HashSet();
		// Enables field ids 0 to 18, which covers every row these tests read; row 18 is the
		// highest.
		for (int i = 0; i < 19; i++)
			all.add(Integer.valueOf(i));
		binder.setEnabledItems(all);
		binder.setActivityVisible(true);
	}

	Location fix(String provider, double lat, double lon, long dt) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		// The gap dt is in milliseconds, and elapsed realtime follows the same clock in
		// nanoseconds; the 5 s, 6 s and 31 s gaps space the fixes out in time.
		l.setTime(time += dt);
		l.setElapsedRealtimeNanos(time * 1000000L);
		return l;
	}

	void send(final Location l) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		// Returns only once the service reports this exact fix, matched by time. Rows read
		// afterwards reflect this fix, though lookups started by it may still be pending, hence
		// the separate waitFor calls.
		waitFor(() -> binder.getLocation() != null && binder.getLocation().getTime() == l.getTime());
	}

	void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	void waitFor(BooleanSupplier done) {
		// At most 250 rounds of 20 ms, about 5 s, before failing with "timed out".
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * A fixed half second of sleeping and idling, used where the expected outcome is that nothing
	 * appears, so there is no condition to wait for.
	 */
	void settle() {
		for (int i = 0; i < 25; i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			idle();
		}
	}

	String row(int id) { return rows.containsKey(id) ? rows.get(id) : ""; }

	String said() {
		// Joins every utterance so far with " / "; tests use endsWith to look at the latest one.
		return String.join(" / ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	void writeMapData(String line, boolean installed) throws IOException {
		// Writes a tab-separated file with a header line; the address column holds pipe-separated
		// parts. A map_version file next to it marks the data as installed, and without it the
		// offline lookup gives no address, as failedLookup shows.
		File data = new File(app.getDataSourcePath());
		data.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(data)) { w.write("# lat\tlon\taddress\n" + line + "\n"); }
		if (installed)
			new File(data.getParentFile(), "map_version").createNewFile();
	}

	/** From the launcher: the main screen binds the service and shows and speaks the offline address. */
	@Test
	public void offlineAddress() throws IOException {
		writeMapData("47.37700\t8.54160\tSwitzerland|Zurich||Zurich District|Zurich|Teststrasse|7|8001", true);
		// Only the checked parts are spoken: the last utterance is country, postcode read digit by
		// digit as "8 o o 1", then street.
		SharedPreferences.Editor checks = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int key : new int[] { R.string.loc_key_country, R.string.loc_key_zipcode, R.string.loc_key_streetname })
			checks.putBoolean(app.getString(key), true);
		checks.commit();
		TestSupport.acceptDisclaimer();
		binder = TestSupport.provideService();
		// Accepting the disclaimer starts the main screen; its start intent is handed to openMain.
		NearbyActivity main = TestSupport.openMain(shadowOf(Robolectric.buildActivity(DisclaimerActivity.class).setup().get())
				.getNextStartedActivity());
		send(fix("gps", LAT, LON, 0));
		waitFor(() -> TestSupport.rows(main).toString().contains("Teststrasse"));
		String rows = TestSupport.rows(main).toString();
		for (String s : new String[] { "Switzerland", "Zurich District", "8001", ": 7", ": Teststrasse" })
			assertTrue(rows, rows.contains(s));
		assertTrue(said(), said().endsWith(" / Switzerland 8 o o 1  Teststrasse"));
	}

	/** Switching the geocoder setting to online takes the address from the places service. */
	@Test
	public void onlineAddress() throws IOException {
		writeMapData("47.37700\t8.54160\tSwitzerland|Zurich||Zurich District|Zurich|Teststrasse|7|8001", true);
		bind(false, false, false);
		send(fix("gps", LAT, LON, 0));
		waitFor(() -> row(8).equals("Teststrasse"));
		pref(R.string.settings_key_rg_provider, "1");
		// At the same point 31 s later the address is looked up again, now answered by the stub
		// server.
		send(fix("gps", LAT, LON, 31000));
		waitFor(() -> row(8).equals("Bahnhofstrasse"));
		assertTrue(said(), said().endsWith("10 Bahnhofstrasse"));
		assertEquals("10 Bahnhofstrasse", binder.getPlaceName());
	}

	/** A failed lookup leaves the address rows empty; a lookup that finds nothing says so. */
	@Test
	public void failedLookup() throws IOException {
		// The data file exists but has no map_version, so the lookup fails: row 8 stays empty
		// while the coordinate in row 14 still shows.
		writeMapData("47.37700\t8.54160\tSwitzerland|Zurich||Zurich District|Zurich|Teststrasse|7|8001", false);
		bind(false, false, false);
		send(fix("gps", LAT, LON, 0));
		settle();
		assertEquals("", row(8));
		assertTrue(row(14).length() > 0);
		writeMapData("47.37700\t8.54160\tSwitzerland|Zurich||Zurich District|Zurich|Teststrasse|7|8001", true);
		// Moves 0.01° north, about 1.1 km, away from the only data line; with the data now
		// installed the lookup succeeds but matches nothing, shown as street_unknown.
		send(fix("gps", LAT + 0.01, LON, 31000));
		waitFor(() -> row(8).length() > 0);
		assertEquals(app.getString(R.string.street_unknown), row(8));
	}

	/** With the address included, row 10 gives the place's street, or its number when it is on the current street. */
	@Test
	public void nearbyPlace() throws IOException {
		app.setBooleanPref(app.getString(R.string.settings_key_include_address), true);
		bind(true, false, false);
		binder.setRadius(10); // nothing within 10 m: the search doubles the radius to 20, then 40 m
		send(fix("gps", LAT, LON, 0));
		waitFor(() -> row(10).length() > 0);
		assertEquals(app.getString(R.string.near) + " Central Cafe " + app.getString(R.string.on) + " Bahnhofstrasse", row(10));
		writeMapData("47.37700\t8.54160\tSwitzerland|Zurich||Zurich District|Zurich|Bahnhofstrasse|10|8001", true);
		send(fix("gps", LAT, LON, 31000));
		waitFor(() -> row(8).equals("Bahnhofstrasse"));
		// Row 10 is rebuilt on the next fix, once the looked-up street is Bahnhofstrasse, so one
		// more fix is needed before it switches from "on Bahnhofstrasse" to "at 12".
		send(fix("gps", LAT, LON, 5000));
		assertEquals(app.getString(R.string.near) + " Central Cafe " + app.getString(R.string.at) + " 12", row(10));
		assertEquals("27 meters northeast", row(11));
		assertTrue(said(), said().contains("Central Cafe") && said().contains("27 meters northeast"));
		binder.setPoiClockFace(true);
		// Two moving fixes are sent because a single bearing sets no heading, as bearingSmoothing
		// shows; with the clock face on, row 11 gives the cafe's clock position relative to that
		// heading.
		send(moving(300));
		send(moving(300));
		assertEquals("27 meters " + app.getString(R.string.at) + " " + GeoUtils.clockPosition(3), row(11));
	}

	@Test
	public void favoriteNearby() {
		FavoritesStore store = new FavoritesStore(app);
		store.open();
		// Garden Gate lies 0.0003° south, about 33 m, inside the 500 m radius; Far Away lies 0.1°
		// north, roughly 11 km, outside it, and it does not appear.
		store.add(new Favorite(null, "Garden Gate", "Garden Gate", LAT - 0.0003, LON, 5));
		store.add(new Favorite(null, "Far Away", "Far Away", LAT + 0.1, LON, 5));
		store.close();
		bind(false, true, false);
		send(fix("gps", LAT, LON, 0));
		// Checked right after send without waitFor, unlike the server-based places: the favorite
		// row is already filled when the fix is reported.
		assertEquals(app.getString(R.string.near) + " Garden Gate", row(10));
		assertEquals("33 meters south", row(11));
	}

	/** A favorite saved at a place's spot is named together with the place. */
	@Test
	public void favoriteMergedWithPlace() {
		FavoritesStore store = new FavoritesStore(app);
		store.open();
		store.add(new Favorite(null, "Corner Table", "Corner Table", 47.37710, 8.54190, 5));
		store.close();
		bind(true, true, false);
		send(fix("gps", LAT, LON, 0));
		waitFor(() -> row(10).length() > 0);
		// The favorite and the place share one row, with their names joined by " / ".
		assertEquals(app.getString(R.string.near) + " Central Cafe / Corner Table", row(10));
	}

	/** A stop found once the transit database has been downloaded. */
	@Test
	public void transitStopNearby() {
		bind(false, false, true);
		send(fix("gps", LAT, LON, 0));
		// Before any transit database exists, the fix yields no stop.
		assertEquals("", row(10));
		File dir = new File(app.getDataPath());
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "transit.db"), null);
		// The metroplexes table ties an area's point to the name of its own database file, here
		// zurich, opened below as zurich.db.
		db.execSQL("CREATE TABLE metroplexes(metroplex_id INTEGER, lat REAL, lon REAL, filename TEXT)");
		db.execSQL("INSERT INTO metroplexes VALUES(1, ?, ?, 'zurich')", new Object[] { LAT, LON });
		db.close();
		db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "zurich.db"), null);
		db.execSQL("CREATE TABLE agency(agency_name TEXT)");
		db.execSQL("CREATE TABLE calendar(service_id INTEGER, monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER,"
				+ " friday INTEGER, saturday INTEGER, sunday INTEGER, start_date TEXT, end_date TEXT)");
		db.execSQL("CREATE TABLE routes(route_id INTEGER, route_short_name TEXT, route_long_name TEXT)");
		db.execSQL("CREATE TABLE trips(trip_id INTEGER, route_id INTEGER, service_id INTEGER, trip_headsign TEXT)");
		db.execSQL("CREATE TABLE stops(stop_id INTEGER, stop_name TEXT, stop_lat REAL, stop_lon REAL, stop_direction REAL)");
		db.execSQL("CREATE TABLE stop_times(trip_id INTEGER, stop_id INTEGER, arrival_time TEXT, departure_time TEXT, stop_sequence INTEGER)");
		db.execSQL("INSERT INTO agency VALUES('City Transit')");
		// Service 1 runs every day over a date range wide enough to include the test run.
		db.execSQL("INSERT INTO calendar VALUES(1,1,1,1,1,1,1,1,'2000-01-01','2099-12-31')");
		db.execSQL("INSERT INTO routes VALUES(5, '12', '')");
		db.execSQL("INSERT INTO trips VALUES(9, 5, 1, 'Airport')");
		// The stop lies 0.0002° north, about 22 m, and its direction of 90 is read out as "east
		// bound".
		db.execSQL("INSERT INTO stops VALUES(3, 'Paradeplatz', ?, ?, 90)", new Object[] { LAT + 0.0002, LON });
		db.execSQL("INSERT INTO stop_times VALUES(9, 3, '23:59:30', '23:59:30', 1)");
		db.close();
		// Sent through LocalBroadcastManager, so only receivers registered with it inside this app
		// get the action; the next fix then shows the stop.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_TRANSIT_DOWNLOAD_COMPLETE"));
		send(fix("gps", LAT, LON, 5000));
		assertEquals("11:59 PM east bound 12 Airport", row(10).trim());
		assertEquals("22 meters north", row(11));
		// Moving 0.0001° north halves the distance to about 11 m, and the departure and the
		// distance are spoken together.
		send(fix("gps", LAT + 0.0001, LON, 6000));
		assertTrue(said(), said().contains("11:59 PM east bound 12 Airport 11 meters north"));
	}

	/** A transit station from the places service, with no departures, is named as a stop. */
	@Test
	public void transitStationSpoken() {
		bind(true, false, false);
		send(fix("gps", 47.37800, 8.54020, 0));
		waitFor(() -> row(11).length() > 0);
		// Moves 0.0001° north, about 11 m, and the check looks at speech that includes this fix's
		// reading.
		send(fix("gps", 47.37810, 8.54020, 6000));
		assertTrue(said(), said().contains("Main Station " + app.getString(R.string.transit_stop) + " 11 meters"));
	}

	/** With self-voicing off the announcement goes to the notification. */
	@Test
	public void watchTarget() {
		// With self-voicing off, nothing is spoken and the same text reaches the notification.
		app.setBooleanPref(app.getString(R.string.settings_key_self_voicing), false);
		bind(false, false, false);
		SuperLoc target = new SuperLoc("", "Tower");
		target.setLatitude(LAT);
		// 0.002° of longitude at about 47.377° north is 0.002 × 111320 × cos 47.377° ≈ 151 m, the
		// distance in row 12.
		target.setLongitude(LON + 0.002);
		binder.setTarget(target);
		send(fix("gps", LAT, LON, 0));
		assertEquals("Tower 151 meters east", row(12));
		assertEquals("", said());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Tower 151 meters east"));
	}

	/**
	 * Builds an event for the default sensor of that type and hands it to every registered
	 * listener.
	 */
	void sensor(int type, float... values) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
	}

	/**
	 * Repeats the same reading so the compass gets several samples, then idles to run any posted
	 * work.
	 */
	void orientation(float azimuth, float pitch, float roll, int times) {
		for (int i = 0; i < times; i++)
			sensor(Sensor.TYPE_ORIENTATION, azimuth, pitch, roll);
		idle();
	}

	/** Held upright the compass takes over the heading and looks the address up; lowered, or switched off, it stops. */
	@Test
	public void compassOnAndOff() throws IOException {
		writeMapData("47.37700\t8.54160\tSwitzerland|Zurich||Zurich District|Zurich|Teststrasse|7|8001", false);
		app.setBooleanPref(app.getString(R.string.settings_key_compass_mode), true);
		app.setBooleanPref(app.getString(R.string.settings_key_geobeam_mode), false);
		bind(false, false, false);
		send(fix("gps", LAT, LON, 0));
		settle();
		writeMapData("47.37700\t8.54160\tSwitzerland|Zurich||Zurich District|Zurich|Teststrasse|7|8001", true);
		orientation(90, -90, 0, 12);
		// Row 0, which shows "gps" for an ordinary fix, names the compass while the compass leads.
		assertEquals(app.getString(R.string.fake_provider_compass), row(0));
		assertTrue(row(6), row(6).endsWith("east"));
		waitFor(() -> row(7).equals("7"));
		assertFalse(events.contains("compass off"));
		// Four level readings are enough to stop the compass, which the screen sees as reset.
		orientation(90, 0, 0, 4);
		assertTrue(events.contains("compass off"));
		orientation(90, -90, 0, 12);
		events.clear();
		// The list is cleared first, so the check sees only the stop caused by switching the
		// setting off, with no fix needed.
		app.setBooleanPref(app.getString(R.string.settings_key_compass_mode), false);
		assertTrue(events.contains("compass off"));
		send(fix("gps", LAT, LON, 5000));
		// The next gps fix puts gps back in row 0.
		assertEquals("gps", row(0));
	}

	/** Held on its right edge, top pointing at azimuth a: gravity and a field pointing north and down, in device axes. */
	void pointSideways(double a, int times) {
		sensor(Sensor.TYPE_ACCELEROMETER, -9.81f, 0, 0);
		for (int i = 0; i < times; i++)
			sensor(Sensor.TYPE_MAGNETIC_FIELD, 40, (float) (20 * Math.cos(Math.toRadians(a))), (float) (-20 * Math.sin(Math.toRadians(a))));
		idle();
	}

	/** Held sideways and pointed at a place, geobeam names it with a tone scaled by the radius; a call stops it. */
	@Test
	public void geobeamAndCall() {
		app.setBooleanPref(app.getString(R.string.settings_key_old_orientation), false);
		bind(true, false, false);
		send(fix("gps", LAT, LON, 0));
		waitFor(() -> row(10).length() > 0);
		// An azimuth of 34° points toward the cafe, which lies to the north-east.
		pointSideways(34, 4);
		assertTrue(events.contains("geobeam false"));
		assertTrue(said(), said().endsWith("Central Cafe 27 meters"));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// 27 m of a 500 m radius is step 2 of 30 from the top of the scale (150 Hz rising by 9% a step)
		assertEquals(150 * Math.pow(1.09, 27), pitch(0, ToneTrack.played.length), 50);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertTrue(events.contains("geobeam off"));
		// Pointing again while the phone rings does not restart geobeam: "geobeam false" is still
		// recorded only once.
		pointSideways(34, 4);
		assertEquals(1, events.stream().filter(e -> e.equals("geobeam false")).count());
	}

	/** Geobeam speech runs as utterance "2": while the engine reports it under way a call cuts it; once done it is left alone. */
	@Test
	public void geobeamUtteranceEvents() {
		app.setBooleanPref(app.getString(R.string.settings_key_old_orientation), false);
		bind(true, false, false);
		send(fix("gps", LAT, LON, 0));
		waitFor(() -> row(10).length() > 0);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		pointSideways(34, 4); // the engine reports start, then done, to the app's listener
		assertEquals("Central Cafe 27 meters", tts.getLastSpokenText());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertTrue(events.contains("geobeam off"));
		// The first utterance had already reported done, so the call leaves the engine unstopped.
		assertFalse(tts.isStopped());
		// Once the call ends, pointing again restarts geobeam, which records a second "geobeam
		// false".
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		pointSideways(34, 4);
		assertEquals(2, events.stream().filter(e -> e.equals("geobeam false")).count());
		// Reports a start for utterance "2" with no done after it, so the next call finds speech
		// under way and stops the engine.
		tts.getUtteranceProgressListener().onStart("2");
		idle();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertTrue(tts.isStopped());
	}

	/** Frequency of the last samples played, from index from to index to, by counting sign changes. */
	double pitch(int from, int to) {
		// Each period of a tone crosses zero twice, so the frequency is crossings / 2 per (to −
		// from) / SAMPLE_RATE seconds. For example, 40 crossings over SAMPLE_RATE / 10 samples
		// gives 40 × 10 / 2 = 200 Hz. A zero sample counts as non-negative.
		int crossings = 0;
		for (int i = from + 1; i < to; i++)
			if ((ToneTrack.played[i - 1] < 0) != (ToneTrack.played[i] < 0))
				crossings++;
		return crossings * ToneGenerator.SAMPLE_RATE / 2.0 / (to - from);
	}

	/** Losing the network plays a falling sweep. */
	@Test
	public void networkLost() {
		bind(false, false, false);
		// Clearing the active network and sending the connectivity broadcast makes the app see the
		// network as gone.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// Compares the first half of the samples with the second; a falling sweep has more
		// crossings early. An odd final sample is ignored.
		int half = ToneTrack.played.length / 2;
		assertTrue(pitch(0, half) > pitch(half, 2 * half));
	}

	/** Resuming before the first fix has nothing to replay; the next fix is read out. */
	@Test
	public void resumeBeforeFirstFix() {
		bind(false, false, false);
		// Pausing and resuming before any fix must not fail, and the later fix must still reach
		// row 14.
		binder.pause();
		binder.resume();
		idle();
		send(fix("gps", LAT, LON, 0));
		assertTrue(row(14).length() > 0);
	}

	/** Accuracy is spoken at most every 20 s, and the same text never twice in a row. */
	@Test
	public void throttleAndRepeats() {
		bind(false, false, false);
		String acc = " " + app.getString(R.string.accuracy);
		// Trace: 5 m at 0 s is spoken. 8 m at 5 s is held back, inside 20 s. 8 m at 30 s is
		// spoken. 8 m at 55 s is not repeated as the same text, though row 17 still shows it.
		float[] accuracies = { 5, 8, 8, 8 };
		long[] gaps = { 0, 5000, 25000, 25000 };
		for (int i = 0; i < 4; i++) {
			Location l = fix("gps", LAT, LON, gaps[i]);
			l.setAccuracy(accuracies[i]);
			send(l);
		}
		assertEquals("8 meters" + acc, row(17));
		assertEquals(1, count("5 meters" + acc));
		assertEquals(1, count("8 meters" + acc));
	}

	/** A fix still queued when the service is destroyed is dropped. */
	@Test
	public void queuedFixAfterDestroy() throws InterruptedException {
		bind(false, false, false);
		// Sends the fix without waiting, then polls for up to 2 s until the main looper has work
		// queued for it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix("gps", LAT, LON, 0));
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		// Destroys the service while the fix is still queued; the checks require only that idling
		// then empties the queue without an exception.
		service.onDestroy();
		idle();
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * With limit −1, trailing empty pieces are kept, so pieces minus one counts every occurrence,
	 * including one at the very end; Pattern.quote makes the text literal.
	 */
	int count(String text) { return said().split(Pattern.quote(text), -1).length - 1; }

	Location moving(float bearing) {
		// Same point, 5 s later, with speed and bearing set, so successive calls differ only in
		// bearing.
		Location l = fix("gps", LAT, LON, 5000);
		l.setSpeed(1);
		l.setBearing(bearing);
		return l;
	}

	/** The heading is the mean of agreeing bearings; a turn needs three that agree. */
	@Test
	public void bearingSmoothing() {
		bind(false, false, false);
		binder.setHeadingType(1);
		// A single bearing shows no heading. After 80 and 100 agree, the heading is their mean,
		// 90. 200 and 205 are not enough to turn; 210 makes three, with mean 205.
		send(moving(80));
		assertEquals("", row(6));
		send(moving(100));
		assertTrue(row(6), row(6).endsWith("(90\u00B0)"));
		send(moving(200));
		send(moving(205));
		assertTrue(row(6), row(6).endsWith("(90\u00B0)"));
		send(moving(210));
		assertTrue(row(6), row(6).endsWith("(205\u00B0)"));
		// The plain average of 355, 5 and 0 would be 120; the expected 0 shows that bearings are
		// averaged around the circle.
		for (float b : new float[] { 355, 5, 0 })
			send(moving(b));
		assertTrue(row(6), row(6).endsWith("(0\u00B0)"));
		// With heading type 2, row 6 ends in a clock position instead of degrees.
		binder.setHeadingType(2);
		send(moving(0));
		assertTrue(row(6), row(6).endsWith("(" + GeoUtils.clockPosition(0) + ")"));
	}

	@Test
	public void speedAltitudeSatellites() {
		bind(false, false, false);
		Location l = moving(90);
		// 2 m/s × 3.6 = 7.2 km/h, shown rounded as 7.
		l.setSpeed(2);
		l.setAltitude(410);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		l.setExtras(extras);
		send(l);
		assertEquals("7 kilometers per hour", row(13));
		assertEquals("410 meters", row(16));
		assertEquals("7 " + app.getString(R.string.satellites), row(18));
	}

	/** Coordinates are shown in full; only the part that changed at the chosen precision is spoken. */
	@Test
	public void coordinateFormats() {
		bind(false, false, false);
		// Rows show minutes to three decimals, while the precision of 4 sets how much is spoken.
		// 47.3769 gives 0.3769 × 60 = 22.614 minutes, and 8.5417 gives 32.502.
		binder.setCoordinateFormat(true, 4);
		send(fix("gps", LAT, LON, 0));
		assertEquals("N 47 22.614", row(14));
		assertEquals("E 8 32.502", row(15));
		assertTrue(said(), said().contains("N 47 22.614 E 8 32.502"));
		// 47.37691 gives 22.6146 minutes; only the changed tail, "N .6146", is spoken.
		send(fix("gps", LAT + 0.00001, LON, 5000));
		assertTrue(said(), said().endsWith("N .6146"));
		binder.setCoordinateFormat(true, 1);
		// At precision 1 the minutes, 22.6152, still read 22.6, so no new "N ." is spoken.
		send(fix("gps", LAT + 0.00002, LON, 5000));
		assertEquals(said(), 1, count("N ."));
		// a fraction of a minute that rounds up carries into the minutes, and into the degrees
		binder.setCoordinateFormat(true, 3);
		send(fix("gps", 45.502, -122.6, 31000));
		assertEquals("W 122 36.000", row(15));
		assertTrue(said(), said().endsWith("W 122 36 .000"));
		// 0.9999999 × 60 = 59.999994 minutes, which rounds to 60.000 and carries into 46 degrees
		// with 00.000; 8.1 gives 6 minutes, padded to 06.000.
		send(fix("gps", 45.9999999, 8.1, 31000));
		assertEquals("N 46 00.000", row(14));
		assertEquals("E 8 06.000", row(15));
	}
}
