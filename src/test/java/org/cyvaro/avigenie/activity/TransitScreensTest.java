/*
 * Exercises the transit screens end to end under Robolectric: choosing a system, listing nearby
 * stops, routes at a stop, a trip's stops, a stop's schedule, and handing a stop to the main
 * screen. A TransitFixture writes system and index files for each test, and the clock is set to
 * noon so the expected departure times hold. Screens load on background threads kept in named
 * fields, so each open waits on that thread by reflection and then drains the main looper before
 * rows, titles or dialogs are read.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.avigenie.transit.MetroplexEntry;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.avigenie.transit.TransitFixture;
import org.cyvaro.avigenie.transit.TransitStop;
import org.cyvaro.nearbyonline.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TransitScreensTest {
	private AVIGenieApplication app;
	private TransitFixture fx;
	private TransitDatabase db;

	@Before
	public void setUp() throws Exception {
		app = ApplicationProvider.getApplicationContext();
		fx = new TransitFixture(app);
		db = app.getTransitManager();
		// The departure times asserted below, such as a next bus at 12:05 PM, depend on this clock
		// setting.
		TransitFixture.clock(12, 0);
	}

	@After
	public void tearDown() {
		// Closes the fixture after each test so the next test starts from its own files.
		fx.close();
	}

	private Intent intent(Class<?> c, Location at) {
		Intent i = new Intent(app, c);
		// A null location leaves the extra out, which the select screen treats as having no
		// position.
		if (at != null) i.putExtra(app.getString(R.string.key_iac_review_location), at);
		return i;
	}

	private <T extends Activity> T open(Class<T> c, Intent i, String thread) throws InterruptedException {
		return settle(Robolectric.buildActivity(c, i).setup().get(), thread);
	}

	/**
	 * Joins the loader thread named by the field, if it has been started, for up to ten seconds,
	 * then idles the main looper so results posted back to the UI are applied. A null name skips
	 * the join and only idles.
	 */
	private static <T extends Activity> T settle(T a, String thread) throws InterruptedException {
		Thread t = thread == null ? null : (Thread) ReflectionHelpers.getField(a, thread);
		if (t != null) t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String row(ListActivity a, int i) {
		Object item = a.getListAdapter().getItem(i);
		// Some adapters hold plain strings; others hold rows that must be rendered, and then the
		// text of android.R.id.text1 is read.
		if (item instanceof String) return (String) item;
		return ((TextView) a.getListAdapter().getView(i, null, a.getListView()).findViewById(android.R.id.text1)).getText().toString();
	}

	private static void click(ListActivity a, int position) {
		// No view is passed and the position doubles as the row id, so the click handlers must
		// work from the position alone.
		a.getListView().performItemClick(null, position, position);
	}

	private String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private void load(String name, int startDays, int endDays) {
		// Writes the system file for the given validity window in days relative to today, then
		// loads it straight into the database, skipping the select screen.
		fx.system(fx.data, name, startDays, endDays);
		MetroplexEntry m = new MetroplexEntry(db);
		m.filename = name;
		db.loadMetroplex(m);
	}

	@Test
	public void systemsDialogs() throws Exception {
		// No index file exists yet, so the screen offers to download the list of systems;
		// confirming finishes it.
		TransitSelectActivity a = open(TransitSelectActivity.class, intent(TransitSelectActivity.class, TransitFixture.at(40, -75)), null);
		assertEquals(app.getString(R.string.downloading_transit_systems), message());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		// The index lists one system about a kilometre north, but no database file is written for
		// it.
		fx.index(fx.data, new Object[] { "lakeside", 40.01, -75.0 });
		open(TransitSelectActivity.class, intent(TransitSelectActivity.class, null), null);
		assertEquals(app.getString(R.string.transit_maps_not_available), message());
		// A position far from every listed system gets the same "not available" message as having
		// no position at all.
		open(TransitSelectActivity.class, intent(TransitSelectActivity.class, TransitFixture.at(45, -75)), null);
		assertEquals(app.getString(R.string.transit_maps_not_available), message());
		// Listed, but its database cannot be loaded.
		open(TransitSelectActivity.class, intent(TransitSelectActivity.class, TransitFixture.at(40, -75)), null);
		assertEquals(app.getString(R.string.downloading_transit_maps), message());
	}

	@Test
	public void systemsChoiceAndDefault() throws Exception {
		fx.system(fx.data, "lakeside", -10, 30);
		fx.index(fx.data, new Object[] { "lakeside", 40.01, -75.0 });
		// With exactly one system nearby the screen skips the list, starts the stops screen and
		// finishes.
		TransitSelectActivity a = open(TransitSelectActivity.class, intent(TransitSelectActivity.class, TransitFixture.at(40, -75)), null);
		assertEquals(TransitStopsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		fx.system(fx.data, "hillside", -10, 30);
		fx.index(fx.data, new Object[] { "lakeside", 40.01, -75.0 }, new Object[] { "hillside", 40.2, -75.0 });
		final TransitSelectActivity b = open(TransitSelectActivity.class, intent(TransitSelectActivity.class, TransitFixture.at(40, -75)), "metroplexLoader");
		assertEquals(2, b.getListAdapter().getCount());
		assertEquals("hillside", row(b, 1));
		// The menu item supplies a context-menu info for row 1, which is how the handler knows
		// which system was long-pressed.
		b.onContextItemSelected(new RoboMenuItem(R.id.transit_systems_setdefault) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(b.getListView(), 1, 1);
			}
		});
		assertEquals("hillside", app.getPrefs().getString("defaultMetroplex", null));
		assertNotNull(shadowOf(b).getNextStartedActivity());

		// With a default stored, the select screen goes straight to the stops screen even though
		// two systems are nearby.
		TransitSelectActivity c = open(TransitSelectActivity.class, intent(TransitSelectActivity.class, TransitFixture.at(40, -75)), null);
		Intent stops = shadowOf(c).getNextStartedActivity();
		assertEquals(TransitStopsActivity.class.getName(), stops.getComponent().getClassName());
		TransitStopsActivity s = open(TransitStopsActivity.class, stops, "stopsLoader");
		shadowOf(s).clickMenuItem(R.id.transitstops_cleardefault);
		assertFalse(app.getPrefs().contains("defaultMetroplex"));
	}

	@Test
	public void stopsWithNextDepartureAndRadius() throws Exception {
		load("lakeside", -10, 30);
		TransitStopsActivity s = open(TransitStopsActivity.class, intent(TransitStopsActivity.class, TransitFixture.at(40, -75)), "stopsLoader");
		// The four rows are two stops, the increase-radius entry at index 2, and one more row
		// after it.
		assertEquals(4, s.getListAdapter().getCount());
		assertTrue(row(s, 0).toLowerCase().startsWith("first street"));
		assertTrue(row(s, 0).endsWith(app.getString(R.string.next_bus) + " 12:05 PM"));
		assertEquals(app.getString(R.string.increase_search_radius), row(s, 2));
		assertEquals("Stops within 300 yards for Lakeside Transit", s.getTitle().toString());

		// Clicking the radius entry widens the search from 300 to 400 yards and reloads, adding
		// one stop; D-pad left narrows it back.
		click(s, 2);
		settle(s, "stopsLoader");
		assertEquals(5, s.getListAdapter().getCount());
		assertTrue(s.getTitle().toString().contains("400 yards"));
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		settle(s, "stopsLoader");
		assertEquals(4, s.getListAdapter().getCount());

		// Nothing within 300 yards: the radius widens until a stop is found.
		TransitStopsActivity w = open(TransitStopsActivity.class, intent(TransitStopsActivity.class, TransitFixture.at(40.02, -75)), "stopsLoader");
		assertEquals(3, w.getListAdapter().getCount());
		assertTrue(row(w, 0).toLowerCase().startsWith("far station"));
		assertTrue(w.getTitle().toString().contains("1 mile"));
	}

	@Test
	public void expiredTitleAndPrematureWarning() throws Exception {
		// A system whose validity ended ten days ago gets the expiry date added to the title.
		load("old", -60, -10);
		TransitStopsActivity s = open(TransitStopsActivity.class, intent(TransitStopsActivity.class, TransitFixture.at(40, -75)), "stopsLoader");
		assertTrue(s.getTitle().toString().endsWith("(" + app.getString(R.string.transit_expired) + " " + LocalDate.now().minusDays(10) + ")"));

		load("soon", 10, 60);
		open(TransitStopsActivity.class, intent(TransitStopsActivity.class, TransitFixture.at(40, -75)), "stopsLoader");
		// A system that starts in ten days shows a warning, but it need not be the latest dialog,
		// so every shown dialog is searched.
		String warning = String.format(app.getString(R.string.transit_map_becomes_valid), LocalDate.now().plusDays(10));
		boolean shown = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown |= d instanceof AlertDialog && warning.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
		assertTrue(shown);
	}

	@Test
	public void routesTripScheduleAndGoToStop() throws Exception {
		load("lakeside", -10, 30);
		// The first stop within 100 units of the origin, used as the stop passed to the routes
		// screen.
		TransitStop first = (TransitStop) db.findNearbyStops(TransitFixture.at(40, -75), 100).get(0);
		Intent i = intent(TransitRoutesActivity.class, TransitFixture.at(40, -75));
		i.putExtra(app.getString(R.string.nba_key_transit_stop), first);
		TransitRoutesActivity r = open(TransitRoutesActivity.class, i, "loader");
		assertEquals("FIRST STREET", r.getTitle().toString());
		// Two routes share the headsign; the next departure comes first, the after-midnight trip last.
		assertEquals(3, r.getListAdapter().getCount());
		assertTrue(row(r, 0).startsWith("12:05 PM 20"));
		assertTrue(row(r, 1).startsWith("12:10 PM 10"));
		// Rows are ordered by next departure, so 12:05 route 20 precedes 12:10 route 10, and the
		// 1:30 AM trip falls after midnight and sorts last.
		assertTrue(row(r, 2).startsWith("01:30 AM 10"));

		click(r, 1);
		Intent trip = shadowOf(r).getNextStartedActivity();
		assertEquals(TransitTripActivity.class.getName(), trip.getComponent().getClassName());

		// D-pad right: the next stop of the first row's trip, and the stops list will reload there.
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		settle(r, "loader");
		assertEquals("THIRD STREET", r.getTitle().toString());
		// The stops screen gets the new stop's location back as the activity result, here latitude
		// 40.003.
		Location back = shadowOf(r).getResultIntent().getParcelableExtra(app.getString(R.string.key_iac_review_location));
		assertEquals(40.003, back.getLatitude(), 1e-9);

		// The second stop lies at latitude 40.002 and becomes the stop the trip screen is opened
		// for.
		TransitStop second = (TransitStop) db.findNearbyStops(TransitFixture.at(40.002, -75), 50).get(0);
		trip.putExtra(app.getString(R.string.nba_key_transit_stop), second);
		TransitTripActivity t = open(TransitTripActivity.class, trip, "loader");
		assertEquals("Stops on 10 DOWNTOWN", t.getTitle().toString().replace(app.getString(R.string.stops_on), "Stops on"));
		assertEquals(3, t.getListAdapter().getCount());
		assertTrue(row(t, 1).startsWith("12:15 PM"));
		// The list is positioned on the stop passed in, the second of the trip's three stops.
		assertEquals(1, t.getListView().getSelectedItemPosition());
		// Without a route there is no trip to list.
		Intent noRoute = new Intent(app, TransitTripActivity.class).putExtra(app.getString(R.string.nba_key_transit_stop), second);
		assertEquals(0, open(TransitTripActivity.class, noRoute, "loader").getListAdapter().getCount());

		click(t, 1);
		// Item 0 of the stop's dialog opens the schedule; item 1, used further down, goes to the
		// stop on the main screen.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent schedule = shadowOf(t).getNextStartedActivity();
		TransitSchedulesActivity sc = open(TransitSchedulesActivity.class, schedule, "loader");
		assertEquals(4, sc.getListAdapter().getCount());
		// Four rows: departures, then the tomorrow entry at index 2 and a back entry at index 3.
		assertEquals(app.getString(R.string.tomorrow), row(sc, 2));
		assertDay(sc, 0);
		android.widget.ListAdapter shown = sc.getListAdapter();
		Object today = ((java.util.Map) shown.getItem(0)).get("dow");
		// After the loader thread ends but before the looper is idled, the old adapter still shows
		// today, so results are applied only on the UI thread.
		click(sc, 2);
		((Thread) ReflectionHelpers.getField(sc, "loader")).join(10000);
		// The rows on screen stay as they are until the loaded day replaces them.
		assertEquals(today, ((java.util.Map) shown.getItem(0)).get("dow"));
		assertDay(settle(sc, "loader"), 1);
		click(sc, 3);
		settle(sc, "loader");
		// Starting from tomorrow, two clicks on row 3 step back to today and then to yesterday,
		// offset -1.
		click(sc, 3);
		assertDay(settle(sc, "loader"), -1);

		click(t, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent go = shadowOf(t).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), go.getComponent().getClassName());
		SuperLoc there = go.getParcelableExtra(app.getString(R.string.key_iac_goto_location));
		assertEquals(40.002, there.getLatitude(), 1e-9);
		// Leaving for the main screen leaves the transit database with no agency name.
		assertNull(db.getAgencyName());

		// The main screen (singleTask) takes the stop as its virtual location.
		NearbyController binder = TestSupport.provideService();
		TestSupport.acceptDisclaimer();
		TestSupport.useStubServer(fx.server);
		ActivityController<NearbyActivity> main = Robolectric.buildActivity(NearbyActivity.class).setup();
		TestSupport.idle();
		// The go-to intent is delivered as a new intent to the running main screen, which then
		// sets the service's location to the stop's coordinates.
		main.newIntent(go);
		TestSupport.waitFor(() -> binder.getLocation() != null);
		assertEquals(40.002, binder.getLocation().getLatitude(), 1e-9);
	}

	/**
	 * Checks that the first schedule row is for today plus offset days and keeps the same 12:15 PM
	 * departure.
	 */
	private void assertDay(TransitSchedulesActivity sc, int offset) {
		// The screen moves the real time by whole 24-hour days.
		String dow = ZonedDateTime.now().plusHours(24 * offset).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
		assertEquals(dow, ((java.util.Map) sc.getListAdapter().getItem(0)).get("dow"));
		assertEquals("12:15 PM", ((java.util.Map) sc.getListAdapter().getItem(0)).get("time"));
	}
}
