package org.cyvaro.avigenie.transit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.poi.NearbyTransitFinder;
import org.cyvaro.avigenie.service.TransitDownloadService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TransitDatabaseTest {
	private AVIGenieApplication app;
	private TransitFixture fx;
	private TransitDatabase db;

	@Before
	public void setUp() throws Exception {
		app = ApplicationProvider.getApplicationContext();
		fx = new TransitFixture(app);
		db = app.getTransitManager();
	}

	@After
	public void tearDown() {
		fx.close();
	}

	private MetroplexEntry entry(String filename) {
		MetroplexEntry m = new MetroplexEntry(db);
		m.filename = filename;
		return m;
	}

	@Test
	public void systemsWithin30MilesNearestFirst() {
		assertNull(db.findNearbyMetroplexes(TransitFixture.at(40, -75)));
		fx.index(fx.data, new Object[] { "far", 40.35, -75.0 }, new Object[] { "near", 40.1, -75.0 },
				new Object[] { "near", 40.11, -75.0 }, new Object[] { "away", 41.0, -75.0 });
		ArrayList systems = db.findNearbyMetroplexes(TransitFixture.at(40, -75));
		assertEquals(2, systems.size());
		assertEquals("near", ((MetroplexEntry) systems.get(0)).filename);
		assertEquals("far", ((MetroplexEntry) systems.get(1)).filename);
	}

	@Test
	public void calendarStatus() {
		assertEquals(CalendarStatus.UNAVAILABLE, db.loadMetroplex(entry("none")));
		assertNull(db.getAgencyName());

		fx.system(fx.data, "old", -60, -10);
		assertEquals(CalendarStatus.EXPIRED, db.loadMetroplex(entry("old")));
		assertEquals("Lakeside Transit", db.getAgencyName());
		// An expired feed still answers with a day inside its service period.
		assertFalse(db.getRoutesForStop(1).isEmpty());

		fx.system(fx.data, "soon", 10, 60);
		assertEquals(CalendarStatus.PREMATURE, db.loadMetroplex(entry("soon")));
		assertEquals(java.time.LocalDate.now().plusDays(10).toString(), db.getStartDate());

		fx.system(fx.data, "now", -10, 30);
		assertEquals(CalendarStatus.OK, db.loadMetroplex(entry("now")));
		assertEquals(CalendarStatus.OK, db.getStatus());
		assertEquals(java.time.LocalDate.now().plusDays(30).toString(), db.getEndDate());
	}

	@Test
	public void nextDepartureAndStopsAlongTrip() {
		fx.system(fx.data, "now", -10, 30);
		TransitFixture.clock(12, 0);
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			db.loadMetroplex(entry("now"));
			// The weekday column is found whatever the device language.
			Time next = db.getNextDeparture(1);
			assertEquals("12:05", next.format("%H:%M"));
			RouteDeparture route = db.getNextRouteDeparture(3);
			assertEquals("20", route.routeShortName);
			assertEquals("DOWNTOWN", route.tripHeadsign);
		} finally {
			Locale.setDefault(saved);
		}
		TransitFixture.clock(13, 16);
		assertNull(db.getNextDeparture(2));

		assertEquals(3, db.getNextStopOnTrip(100, 2).stopId);
		assertEquals(1, db.getPreviousStopOnTrip(100, 2).stopId);
		assertNull(db.getNextStopOnTrip(100, 3));
		assertNull(db.getPreviousStopOnTrip(100, 1));
		assertEquals("SECOND STREET", ((StopTime) db.getStopTimesForTrip(100).get(1)).stopName);
	}

	@Test
	public void serviceAfterMidnightKeepsThePreviousDay() {
		fx.system(fx.data, "now", -10, 30);
		java.time.LocalDateTime t = TransitFixture.clock(1, 20);
		db.loadMetroplex(entry("now"));

		TripDeparture d = db.getNextTripDeparture(10, 1, "AIRPORT");
		assertEquals(300, d.tripId);
		assertEquals("01:30", d.departureTime.format("%H:%M"));

		Time current = new Time();
		current.setToNow();
		ArrayList times = db.getDepartureTimes(1, 10, "AIRPORT", current);
		assertEquals(1, times.size());
		assertEquals(t.toLocalDate().toString() + " 01:30", ((Time) times.get(0)).format("%Y-%m-%d %H:%M"));

		// No departure left: the year 3000 stands for none.
		assertEquals(3000, db.getNextTripDeparture(20, 3, "NOWHERE").departureTime.year);
	}

	/** A stop search that finds no stops leaves no departures from the earlier spot to reuse nearby. */
	@Test
	public void stopSearchWithoutStopsDropsEarlierDepartures() {
		fx.system(fx.data, "now", -10, 30);
		fx.index(fx.data, new Object[] { "now", 40.0, -75.0 });
		TransitFixture.clock(12, 0);
		NearbyTransitFinder finder = new NearbyTransitFinder();
		finder.register(app);
		assertEquals(1, finder.getNearbyTransit(TransitFixture.at(40.0005, -75), new ArrayList(), 500).size());
		assertEquals(0, finder.getNearbyTransit(TransitFixture.at(39.998, -75), new ArrayList(), 500).size());
		assertEquals(0, finder.getNearbyTransit(TransitFixture.at(39.9978, -75), new ArrayList(), 500).size());
		finder.unregister();
	}

	@Test
	public void newerServerCopyIsDownloadedAndAnnounced() throws Exception {
		NearbyTransitFinder finder = new NearbyTransitFinder();
		finder.register(app);
		ReflectionHelpers.setField(finder, "lastQueryLocation", TransitFixture.at(40, -75));

		File remote = fx.index(fx.served, new Object[] { "near", 40.1, -75.0 });
		// Not newer than the local copy by two hours: nothing to fetch.
		File local = fx.index(fx.data, new Object[] { "old", 40.1, -75.0 });
		remote.setLastModified(local.lastModified() + 3600000L);
		new DatabaseUpdater(db, "transit.db", fx.server.baseUrl() + "transit/").run();
		assertNull(shadowOf(app).getNextStartedService());

		remote.setLastModified(local.lastModified() + 3 * 3600000L);
		db.findNearbyMetroplexes(TransitFixture.at(40, -75));
		Intent start = null;
		for (int i = 0; i < 500 && start == null; i++) {
			Thread.sleep(10);
			start = shadowOf(app).getNextStartedService();
		}
		assertEquals(TransitDownloadService.class.getName(), start.getComponent().getClassName());

		TransitDownloadService service = Robolectric.buildService(TransitDownloadService.class, start).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, start));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("near", ((MetroplexEntry) db.findNearbyMetroplexes(TransitFixture.at(40, -75)).get(0)).filename);
		assertNull(ReflectionHelpers.getField(finder, "lastQueryLocation"));
		finder.unregister();
	}
}
