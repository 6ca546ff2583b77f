/*
 * Drives the main screen through Robolectric the way a user would and checks the service,
 * preferences, dialogs, started screens, speech and the current location. A StubServer runs for
 * the whole class; setUp points the app at it, makes speech ready, provides a service binder and
 * launches the activity with window focus, and several tests destroy and relaunch it after
 * changing a preference or system state so that creation reads the new value. Helpers turn a slot,
 * the index into a.prefs, into its current list position, which shifts when rows are hidden, and
 * wrap taps, context menu items, dialog choices and key down/up pairs with an idle of the main
 * looper. ManagedDialogs makes showDialog and removeDialog run Activity's own code, so the
 * activity's dialog callbacks receive the Bundle.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.cyvaro.avigenie.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.PreferenceKeys;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.dialog.ExploreDialog;
import org.cyvaro.avigenie.dialog.GenericPromptDialog;
import org.cyvaro.avigenie.dialog.GeobeamRadiusDialog;
import org.cyvaro.avigenie.dialog.JoystickDialog;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.avigenie.util.NavUtils;
import org.cyvaro.nearbyonline.R;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.StubServer;

import static org.robolectric.util.reflector.Reflector.reflector;

/** The main screen as a user drives it: rows, context menu, options menu, keys, moving by hand. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the package list matches nothing; a shadow of an android class alone does
// not give one): in a shared one, activities keep the shadow class another test class resolved.
@Config(shadows = NearbyActivityTest.ManagedDialogs.class, instrumentedPackages = "org.cyvaro.avigenie.nearbytest")
public class NearbyActivityTest {
	/**
	 * Managed dialogs as the framework runs them (created, prepared on every show, removed).
	 * Robolectric's own prepares once, without the Bundle that NearbyActivity's onPrepareDialog
	 * takes, and its removeDialog leaves the dialog showing.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * Injected by Robolectric: the activity this shadow belongs to.
		 */
		@RealObject Activity activity;

		@Implementation protected void showDialog(int id) { showDialog(id, null); }
		@Implementation protected boolean showDialog(int id, Bundle args) { return reflector(Real.class, activity).showDialog(id, args); }
		@Implementation protected void removeDialog(int id) { reflector(Real.class, activity).removeDialog(id); }

		@ForType(Activity.class)
		interface Real {
			@Direct boolean showDialog(int id, Bundle args);
			@Direct void removeDialog(int id);
		}
	}

	/**
	 * Static because it is started once before all tests and stopped after them.
	 */
	static StubServer server;
	AVIGenieApplication app;
	NearbyController binder;
	ActivityController<NearbyActivity> controller;
	NearbyActivity a;

	@BeforeClass
	public static void startServer() throws IOException { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	@Before
	public void setUp() {
		app = TestSupport.app();
		TestSupport.useStubServer(server);
		TestSupport.speechReady();
		binder = TestSupport.provideService();
		launch();
	}

	void launch() {
		// Window focus is given at once because first-focus behaviour, such as the GPS prompt,
		// runs only then.
		controller = Robolectric.buildActivity(NearbyActivity.class).setup().windowFocusChanged(true);
		a = controller.get();
		idle();
	}

	/** A GPS fix, waited for until the service has it. */
	Location fix(double lat, double lon) {
		TestSupport.sendFix(binder, lat, lon);
		return here();
	}

	Location here() { return binder.getLocation(); }

	/**
	 * A slot is an index into a.prefs; hidden rows are left out of the screen, so the position is
	 * found by key, and -1 means the slot's row is hidden.
	 */
	int pos(int slot) {
		PreferenceScreen ps = a.getPreferenceScreen();
		for (int i = 0; i < ps.getPreferenceCount(); i++)
			if (ps.getPreference(i).getKey().equals(a.prefs[slot].getKey()))
				return i;
		return -1;
	}

	boolean checked(int slot) { return ((CheckBoxPreference) a.prefs[slot]).isChecked(); }

	void tap(int position) {
		// Clicks by position with no view; the idle then runs what the click posted.
		a.getListView().performItemClick(null, position, 0);
		idle();
	}

	Menu contextMenu(int slot) {
		// ContextMenuBuilder collects the items onCreateContextMenu adds; the menu info carries
		// the slot's list position, as a long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, a.getListView(), new AdapterView.AdapterContextMenuInfo(null, pos(slot), 0));
		return menu;
	}

	void context(int slot, int id) {
		MenuItem item = contextMenu(slot).findItem(id);
		// A user could not pick a hidden or disabled item, so the test fails here instead.
		assertTrue(item.isVisible() && item.isEnabled());
		a.onContextItemSelected(item);
		idle();
	}

	AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

	void choose(int which) {
		// Lets main-thread work delayed up to 100 ms run first, so the dialog's list is in place
		// when an item is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(alert()).clickOnItem(which);
		idle();
	}

	boolean key(int code) { return key(code, 0); }

	boolean key(int code, int meta) {
		// Down and up are both sent, but only the down event's result is returned; meta carries
		// modifier flags such as Alt.
		boolean handled = a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		idle();
		return handled;
	}

	String started() {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Short names begin with a dot relative to the package, for example
		// .activity.AboutActivity; null when nothing was started.
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	/**
	 * All utterances so far joined with slashes, so contains and endsWith can check the latest
	 * one.
	 */
	String said() { return String.join(" / ", TestSupport.spoken()); }

	void installMapData() throws IOException {
		File dir = new File(app.getDataSourcePath()).getParentFile();
		dir.mkdirs();
		// A map_version file beside the data source makes map data present for these tests; the V
		// key opens the map only once it exists.
		try (FileWriter w = new FileWriter(new File(dir, "map_version"))) { w.write("1"); }
	}

	@Test
	public void rowsCheckAndShowHide() {
		fix(47.3769, 8.5417);
		tap(pos(10));
		tap(pos(11));
		assertTrue(checked(10) && checked(11));
		assertTrue(binder.getEnabledItems().contains(10) && binder.getEnabledItems().contains(11));
		// Unchecking slot 10 also unchecks slot 11 and drops it from the service's items.
		tap(pos(10));
		assertFalse(checked(10) || checked(11));
		assertFalse(binder.getEnabledItems().contains(11));

		String showHide = a.getString(R.string.loc_key_show_hide);
		// The last row is show/hide; item 3 in its list hides slot 3, and the dialog is then
		// cancelled to close it.
		tap(a.getPreferenceScreen().getPreferenceCount() - 1);
		choose(3);
		alert().cancel();
		idle();
		assertEquals(-1, pos(3));
		// One of nineteen rows hidden gives 18 out of 19.
		assertEquals("18 " + a.getString(R.string.out_of) + " 19", a.findPreference(showHide).getSummary());

		tap(pos(13));
		// Relaunching shows that the hidden row and the check on slot 13 are stored, not only held
		// by the activity.
		controller.pause().stop().destroy();
		launch();
		assertEquals(-1, pos(3));
		assertTrue(checked(13));
		assertEquals("18 " + a.getString(R.string.out_of) + " 19", a.findPreference(showHide).getSummary());
	}

	@Test
	public void contextMenuDialogs() {
		fix(47.3769, 8.5417);
		// Set radius appears only where it applies: not on slot 6, but on slot 11.
		assertFalse(contextMenu(6).findItem(R.id.nearby_set_radius).isVisible());
		context(11, R.id.nearby_set_radius);
		choose(3);
		assertEquals(3, app.getRadiusSetting().getIndex());

		context(14, R.id.nearby_set_dmf_precision);
		// Item 2 of the precision dialog stores minutes on with two decimal places.
		choose(2);
		assertTrue(app.getBooleanPref(a.getString(R.string.settings_key_dmf_minutes)));
		assertEquals(2, app.getIntPref(a.getString(R.string.settings_key_dmf_decimal_places)));

		context(6, R.id.nearby_heading_report_type);
		choose(1);
		assertEquals(1, binder.getHeadingType());

		context(10, R.id.nearby_num_pois);
		// The list position is one less than the count: item 3 gives 4 POIs, and reopening the
		// dialog shows item 3 checked.
		choose(3);
		assertEquals(4, binder.getNumPoisPerLocation());
		context(10, R.id.nearby_num_pois);
		assertEquals(3, alert().getListView().getCheckedItemPosition());
	}

	@Test
	public void contextMenuToggles() {
		fix(47.3769, 8.5417);
		String approaching = a.getString(R.string.settings_key_continuous_update_approaching);
		boolean before = app.getBooleanPref(approaching);
		context(9, R.id.nearby_continuous_update_approaching);
		assertEquals(!before, app.getBooleanPref(approaching));

		// Each of the three slot-10 toggles flips its own service flag, compared with the value
		// read before.
		boolean transit = binder.isDetailedTransit(), places = binder.isNearbyPlaces(), favorites = binder.isNearbyFavorites();
		context(10, R.id.nearby_detailed_transit);
		context(10, R.id.nearby_places);
		context(10, R.id.nearby_favorites);
		assertEquals(!transit, binder.isDetailedTransit());
		assertEquals(!places, binder.isNearbyPlaces());
		assertEquals(!favorites, binder.isNearbyFavorites());
		boolean clock = binder.isPoiClockFace();
		context(11, R.id.nearby_poi_clock_face);
		assertEquals(!clock, binder.isPoiClockFace());

		// Turning navigation mode on from slot 0 checks the item and shows the joystick.
		context(0, R.id.nearby_navigation_mode);
		assertTrue(contextMenu(0).findItem(R.id.nearby_navigation_mode).isChecked());
		assertTrue(ShadowDialog.getLatestDialog() instanceof JoystickDialog);

		// Checking slot 0 posts the service notification; uncheck all from slot 3 clears all 19
		// rows, the service's items and the notification.
		tap(pos(0));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(R.id.nearby_service_id));
		context(3, R.id.nearby_uncheck_all);
		for (int i = 0; i < 19; i++)
			assertFalse(checked(i));
		assertTrue(binder.getEnabledItems().isEmpty());
		assertNull(shadowOf(nm).getNotification(R.id.nearby_service_id));
	}

	@Test
	public void saveFavorites() {
		// Set before a relaunch so the new activity starts with nearby places on.
		app.setBooleanPref(a.getString(R.string.settings_key_nearby_places), true);
		controller.pause().stop().destroy();
		launch();
		Location l = fix(47.3769, 8.5417);
		context(4, R.id.nearby_save_favorite);
		GenericPromptDialog prompt = (GenericPromptDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.generic_prompt_edit)).setText(" ");
		prompt.findViewById(R.id.ok_button).performClick();
		assertFalse(prompt.isShowing());
		assertEquals(NavUtils.describeLocation(l), recent().getTag());

		// The place comes from the server after the location is sent; saving it needs it to exist.
		TestSupport.waitFor(() -> binder.getCurrentPlace() != null);
		context(10, R.id.nearby_save_place_as_favorite);
		assertEquals("Central Cafe", recent().getTag());
	}

	SuperLoc recent() {
		// The first entry of recent destinations is the one just saved.
		FavoritesStore store = new FavoritesStore(a);
		store.open();
		SuperLoc newest = (SuperLoc) store.getRecentDestinations().get(0);
		store.close();
		return newest;
	}

	@Test
	public void watchTarget() throws IOException {
		File data = new File(app.getDataSourcePath());
		data.getParentFile().mkdirs();
		// One tab-separated record for the place-name lookup: latitude, longitude and
		// pipe-separated place fields.
		try (FileWriter w = new FileWriter(data)) { w.write("47.37700\t8.54160\tSwitzerland|Zurich||Zurich District|Zurich|Teststrasse|7|8001\n"); }
		installMapData();
		Location l = fix(47.3769, 8.5417);
		TestSupport.waitFor(() -> binder.getPlaceName() != null);
		// With no target, slot 12 is disabled and its clear-watch item hidden.
		assertFalse(a.prefs[12].isEnabled());
		assertFalse(contextMenu(12).findItem(R.id.nearby_clear_watch).isVisible());
		// Setting slot 2 as watch uses the looked-up place name as the target's tag and enables
		// and checks slot 12.
		context(2, R.id.nearby_set_as_watch);
		assertEquals(binder.getPlaceName(), a.target.getTag());
		assertTrue(a.prefs[12].isEnabled() && checked(12));
		context(12, R.id.nearby_clear_watch);
		assertNull(a.target);
		assertFalse(a.prefs[12].isEnabled());

		Intent watch = new Intent(a, NearbyActivity.class);
		watch.putExtra(a.getString(R.string.key_iac_target_location), new SuperLoc(l, "Cafe"));
		// A target in a new intent sets the watch the same way, tagged with the extra's name.
		controller.newIntent(watch);
		assertEquals("Cafe", a.target.getTag());
		assertTrue(a.prefs[12].isEnabled());
	}

	@Test
	public void optionsMenuAndLetterKeys() throws IOException {
		fix(47.3769, 8.5417);
		shadowOf(a).clickMenuItem(R.id.about);
		assertEquals(".activity.AboutActivity", started());
		shadowOf(a).clickMenuItem(R.id.favorites);
		assertEquals(".activity.FavoritesActivity", started());
		shadowOf(a).clickMenuItem(R.id.map_search);
		assertEquals(".activity.MapSearchActivity", started());
		// The search key opens map search like the menu item.
		a.onSearchRequested();
		assertEquals(".activity.MapSearchActivity", started());
		shadowOf(a).clickMenuItem(R.id.whats_new);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(PreferenceKeys.HELP_URL + "neo_new.htm", browser.getDataString());
		shadowOf(a).clickMenuItem(R.id.help);
		assertEquals(PreferenceKeys.HELP_URL + "neo_doc.htm", shadowOf(a).getNextStartedActivity().getDataString());

		key(KeyEvent.KEYCODE_S);
		assertEquals(".activity.SettingsActivity", started());
		key(KeyEvent.KEYCODE_R);
		assertEquals(".activity.RouteSettingsActivity", started());
		key(KeyEvent.KEYCODE_F);
		assertEquals(".activity.FavoritesActivity", started());
		key(KeyEvent.KEYCODE_T);
		Intent transit = shadowOf(a).getNextStartedActivity();
		assertEquals(TransitSelectActivity.class.getName(), transit.getComponent().getClassName());
		assertTrue(transit.hasExtra(a.getString(R.string.key_iac_review_location)));
		// Without map data V is still handled but starts nothing.
		assertTrue(key(KeyEvent.KEYCODE_V));
		assertNull(started());
		installMapData();
		key(KeyEvent.KEYCODE_V);
		assertEquals(".activity.MapActivity", started());
	}

	@Test
	public void pauseResumeAndMovementDistance() {
		fix(47.3769, 8.5417);
		shadowOf(a).clickMenuItem(R.id.pause);
		// Pausing stops GPS requests and switches the location to the virtual provider.
		assertTrue(binder.isPaused() && gpsRequests().isEmpty());
		assertEquals(a.getString(R.string.fake_provider_virtual), here().getProvider());
		shadowOf(a).clickMenuItem(R.id.resume);
		// Resuming starts the GPS requests again.
		assertFalse(binder.isPaused() || gpsRequests().isEmpty());

		key(KeyEvent.KEYCODE_M);
		// M opens the movement distance list; item 0 sets walkerIndex 0.
		choose(0);
		assertEquals(0, a.walkerIndex);
	}

	List gpsRequests() { return shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER); }

	LocationManager locations() { return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE); }

	/** Without a GPS receiver the first focus offers the location settings; stopped, the screen switches GPS. */
	@Test
	public void gpsPromptAndScreenReceiver() {
		controller.pause().stop().destroy();
		// GPS is turned off before a relaunch so the first focus finds no receiver.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		assertEquals(a.getString(R.string.dlg_gps_receivers_prompt), shadowOf(alert()).getMessage());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// The settings screen is started for a result with request code 1.
		assertEquals(1, settings.requestCode);

		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		key(KeyEvent.KEYCODE_S);
		controller.windowFocusChanged(false).pause().stop();
		// Stopped with the screen still on, the service is paused yet GPS is still requested; the
		// screen off and on broadcasts then remove and restore the requests.
		assertTrue(binder.isPaused() && !gpsRequests().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(gpsRequests().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertFalse(gpsRequests().isEmpty());
	}

	@Test
	@Config(qualifiers = "qwerty")
	public void navigationWithKeyboardHasNoJoystick() {
		key(KeyEvent.KEYCODE_N);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void navigationStepsAndRefusals() {
		fix(47.3769, 8.5417);
		key(KeyEvent.KEYCODE_N);
		assertTrue(said().contains(a.getString(R.string.navigation_on)));
		double lat = here().getLatitude();
		// DPAD_UP moves the location north by one step and marks it virtual.
		key(KeyEvent.KEYCODE_DPAD_UP);
		double step = here().getLatitude() - lat;
		assertTrue(step > 0);
		assertEquals(a.getString(R.string.fake_provider_virtual), here().getProvider());
		double lon = here().getLongitude();
		JoystickDialog joystick = (JoystickDialog) ShadowDialog.getLatestDialog();
		joystick.findViewById(R.id.east_button).performClick();
		idle();
		assertTrue(here().getLongitude() > lon);
		// Longer steps (50 to 100 yards) double the next step; shorter steps come back; follow roads is stored.
		int index = a.walkerIndex;
		joystick.findViewById(R.id.btn_increase_movement).performClick();
		lat = here().getLatitude();
		joystick.findViewById(R.id.north_button).performClick();
		idle();
		// The increased distance moves twice as far; step / 10 allows for rounding.
		assertEquals(2 * step, here().getLatitude() - lat, step / 10);
		joystick.findViewById(R.id.btn_decrease_movement).performClick();
		// Decreasing returns walkerIndex to its earlier value.
		assertEquals(index, a.walkerIndex);
		joystick.findViewById(R.id.cb_follow_roads).performClick();
		assertTrue(app.getBooleanPref(a.getString(R.string.settings_key_follow_roads)));

		// Jumps close to the latitude and longitude limits: a further step north or east keeps
		// both at 89.99999 and 179.99999 within 1e-9.
		controller.newIntent(gotoIntent(89.99999, 179.99999));
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(89.99999, here().getLatitude(), 1e-9);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(179.99999, here().getLongitude(), 1e-9);
		// N toggles: off, which is spoken, then on again, and cancelling the joystick turns the
		// mode off.
		key(KeyEvent.KEYCODE_N);
		assertTrue(said().endsWith(a.getString(R.string.navigation_off)));
		key(KeyEvent.KEYCODE_N);
		joystick.cancel();
		idle();
		assertFalse(contextMenu(0).findItem(R.id.nearby_navigation_mode).isChecked());
	}

	Intent gotoIntent(double lat, double lon) {
		SuperLoc l = new SuperLoc("", "there");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return new Intent(a, NearbyActivity.class).putExtra(a.getString(R.string.key_iac_goto_location), l);
	}

	@Test
	public void nudgesAndRadiusSteps() {
		fix(47.3769, 8.5417);
		// Trace: precision is minutes with two decimals, so one step is 0.01 minute, 0.01 / 60 =
		// 1/6000 degree; right on latitude row 14 adds it and left on longitude row 15 subtracts
		// it.
		context(14, R.id.nearby_set_dmf_precision);
		choose(2);
		a.getListView().setSelection(pos(14));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(47.3769 + 1 / 6000.0, here().getLatitude(), 1e-9);
		a.getListView().setSelection(pos(15));
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(8.5417 - 1 / 6000.0, here().getLongitude(), 1e-9);

		a.getListView().setSelection(pos(11));
		int index = app.getRadiusSetting().getIndex();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(index + 1, app.getRadiusSetting().getIndex());
		assertTrue(said().endsWith(app.getRadiusLabel()));
		// With Alt held the keys go straight to the ends: left to index 0, right to the index of
		// createMaxRadius.
		key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
		assertEquals(0, app.getRadiusSetting().getIndex());
		key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
		assertEquals(app.createMaxRadius().getIndex(), app.getRadiusSetting().getIndex());
	}

	@Test
	public void exploreRecentresAndGoesThere() throws IOException {
		installMapData();
		fix(47.3769, 8.5417);
		key(KeyEvent.KEYCODE_E);
		ExploreDialog explore = (ExploreDialog) ShadowDialog.getLatestDialog();
		// Eight entries are listed, and the mode button changes its label when pressed.
		assertEquals(8, explore.getList().getAdapter().getCount());
		String mode = ((Button) explore.findViewById(R.id.btn_explore_mode)).getText().toString();
		explore.findViewById(R.id.btn_explore_mode).performClick();
		assertFalse(mode.equals(((Button) explore.findViewById(R.id.btn_explore_mode)).getText().toString()));
		explore.getList().performItemClick(null, 0, 0);
		// Choosing the first entry moves the explore origin more than 0.01 degree north of the
		// sent location.
		assertTrue(a.exploreOrigin.getLatitude() > 47.3769 + 0.01);
		// Go there sets the location to the explore origin and pauses the service.
		explore.findViewById(R.id.btn_explore_goto).performClick();
		idle();
		assertEquals(a.exploreOrigin.getLatitude(), here().getLatitude(), 1e-6);
		assertTrue(binder.isPaused());
		// E again shows the same dialog; cancelling it empties the explore items.
		key(KeyEvent.KEYCODE_E);
		assertTrue(explore.isShowing());
		explore.cancel();
		idle();
		assertTrue(a.exploreItems.isEmpty());
	}

	/** Before the service is bound, leaving navigation and picking a radius must not fail. */
	@Test
	public void withoutServiceNavigationAndRadius() {
		controller.pause().stop().destroy();
		// Binding can no longer succeed, so a.service stays null after the relaunch.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NearbyService.class));
		launch();
		assertNull(a.service);
		// Two N presses turn navigation on and off, and a radius choice is still stored, all with
		// no service.
		key(KeyEvent.KEYCODE_N);
		key(KeyEvent.KEYCODE_N);
		context(11, R.id.nearby_set_radius);
		choose(2);
		assertEquals(2, app.getRadiusSetting().getIndex());
	}

	/** Held sideways, geobeam starts unconfirmed: its radius dialog steps the radius; a call ends it. */
	@Test
	public void geobeamRadiusButtons() {
		// Old orientation mode, with three sensors registered before the relaunch so the new
		// activity can find them.
		app.setBooleanPref(a.getString(R.string.settings_key_old_orientation), true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] { Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION })
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		controller.pause().stop().destroy();
		launch();
		fix(47.3769, 8.5417);
		int index = app.getRadiusSetting().getIndex();
		// Four identical orientation readings are sent; after them the geobeam radius dialog is
		// the latest dialog.
		for (int i = 0; i < 4; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 34, 0, -90 }).build());
		idle();
		GeobeamRadiusDialog dialog = (GeobeamRadiusDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.geobeam_increase_radius_btn).performClick();
		assertEquals(index + 1, app.getRadiusSetting().getIndex());
		assertTrue(said().endsWith(app.getRadiusLabel()));
		// Two decreases after one increase leave the index one below the start.
		dialog.findViewById(R.id.geobeam_decrease_radius_btn).performClick();
		dialog.findViewById(R.id.geobeam_decrease_radius_btn).performClick();
		assertEquals(index - 1, app.getRadiusSetting().getIndex());
		// A ringing call closes the dialog.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse(dialog.isShowing());
	}
}
