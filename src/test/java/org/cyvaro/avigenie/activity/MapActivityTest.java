/*
 * Exercises the map screen while it is bound to a NearbyService instance that the test creates
 * itself. setUp grants the permissions, completes text-to-speech initialisation with SUCCESS,
 * registers the service's binder as what bindService returns for NearbyService, resets the play
 * counter and gives the locator a location; open() then builds the map, runs posted work and gives
 * it window focus. Tests feed rows through service.onData, volume and letter keys, menu items and
 * a touch, and check spoken text, the radius index, counted audio plays and started intents.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.guidance.PlaceNames;
import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.nearbyonline.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The map view bound to the service: announcements, volume keys, menu and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.CountingAudioTrack.class)
public class MapActivityTest {

	/** The host's AudioTrack, counting the tracks played (the limit signals), which it does not report */
	@Implements(AudioTrack.class)
	public static class CountingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static so the activity's tracks and the test share one count; setUp sets it back to zero
		 * because it outlives each test.
		 */
		static int plays;

		@Implementation
		@Override
		protected void play() {
			plays++;
			// Calling through keeps the shadow's own play behaviour; only the count is added.
			super.play();
		}
	}

	private AVIGenieApplication app;
	private NearbyService service;
	private ShadowTextToSpeech tts;

	@Before
	public void setUp() {
		app = (AVIGenieApplication)RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Reports a successful init to the app's listener so speech is treated as ready; the
		// shadow then records each text spoken.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		service = Robolectric.buildService(NearbyService.class).create().get();
		// Any bindService to this component now receives this instance's binder, so data pushed
		// into service reaches the map.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NearbyService.class),
				service.onBind(new Intent(app, NearbyService.class)));
		CountingAudioTrack.plays = 0;
		// The map is opened once there is a fix
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.2562);
		fix.setLongitude(-85.7143);
		app.getLocator().setLocation(fix);
	}

	private MapActivity open() {
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		// Idling runs the posted work, such as the bind callback, before focus is given.
		shadowOf(Looper.getMainLooper()).idle();
		controller.windowFocusChanged(true);
		return controller.get();
	}

	/**
	 * Display and speech text are the same, so the spoken string can be compared with the row
	 * text.
	 */
	private static PlaceNames row(String text) {
		PlaceNames names = new PlaceNames();
		names.display = text;
		names.speech = text;
		return names;
	}

	private String s(int id) {
		return app.getString(id);
	}

	@Test
	public void announcesTheRowsCheckedInTheMapAnnouncementSettings() {
		// Announce file 0 is the one the map reads; only country and latitude are written, so the
		// other rows keep their defaults.
		app.getSharedPreferences(app.getAnnounceKey(0), 0).edit()
				.putBoolean(s(R.string.loc_key_country), false)
				.putBoolean(s(R.string.loc_key_latitude), true).commit();
		MapActivity map = open();

		LinkedHashMap rows = new LinkedHashMap();
		rows.put(1, row("United States"));
		rows.put(4, row("Louisville"));
		rows.put(14, row("latitude 38"));
		rows.put(17, row("accuracy 5 meters"));
		// Trace: row 1 is off and row 14 on, row 4 is spoken and row 17 is not, giving one
		// utterance with the two texts joined by a space.
		service.onData(rows, 1000L);

		// Spoken once, by the map only
		assertEquals(Arrays.asList("Louisville latitude 38"), tts.getSpokenTextList());
		// The drawing surface is the stand-in view in the map container
		assertEquals(1, ((ViewGroup)map.findViewById(R.id.map_view_container)).getChildCount());
	}

	@Test
	public void volumeKeysStepTheRadiusWhileGeobeamIsUnconfirmed() {
		MapActivity map = open();
		int index = app.getRadiusSetting().getIndex();
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);

		// Right after opening, volume up leaves the index alone; only after setGeobeam(false) does
		// it step by one.
		map.dispatchKeyEvent(up);
		assertEquals(index, app.getRadiusSetting().getIndex());

		map.setGeobeam(false);
		map.dispatchKeyEvent(up);
		assertEquals(index + 1, app.getRadiusSetting().getIndex());
		assertEquals(app.getRadiusLabel(), tts.getLastSpokenText());
		// A normal step is only spoken; no signal track plays.
		assertEquals(0, CountingAudioTrack.plays);

		// Past either end: the radius stays and the limit is signalled
		app.setRadiusExtreme(true);
		// With setRadiusExtreme(true) the index is 18 after up and the count reaches 1; after
		// setRadiusExtreme(false) down gives 0 and the count reaches 2, one signal for each end.
		map.dispatchKeyEvent(up);
		assertEquals(18, app.getRadiusSetting().getIndex());
		assertEquals(1, CountingAudioTrack.plays);
		app.setRadiusExtreme(false);
		map.dispatchKeyEvent(down);
		assertEquals(0, app.getRadiusSetting().getIndex());
		assertEquals(2, CountingAudioTrack.plays);

		// Confirmed geobeam (centre mode) or stopped: the keys are left alone
		map.setGeobeam(true);
		map.dispatchKeyEvent(up);
		map.stop();
		map.dispatchKeyEvent(up);
		// Neither key changed the index, which stays at the 0 reached above.
		assertEquals(0, app.getRadiusSetting().getIndex());
	}

	@Test
	public void menuAndKeysOpenTheOtherScreens() {
		MapActivity map = open();
		ShadowActivity screen = shadowOf(map);
		int[] items = { R.id.settings, R.id.favorites, R.id.map_search, R.id.country_search,
				R.id.announcement_settings };
		Class<?>[] opened = { SettingsActivity.class, FavoritesActivity.class, MapSearchActivity.class,
				CountrySearchActivity.class, MapAnnouncementSettingsActivity.class };
		// items and opened are parallel arrays, entry i giving a menu id and the activity it must
		// start; getNextStartedActivity pops each intent, so each click is checked on its own.
		for(int i = 0; i < items.length; i++) {
			assertTrue(screen.clickMenuItem(items[i]));
			assertEquals(opened[i].getName(), screen.getNextStartedActivity().getComponent().getClassName());
		}

		// Four letter keys map to four screens; map search has no key here and is reached through
		// onSearchRequested instead.
		int[] keys = { KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_C };
		Class<?>[] byKey = { SettingsActivity.class, FavoritesActivity.class,
				MapAnnouncementSettingsActivity.class, CountrySearchActivity.class };
		Intent announce = null;
		for(int i = 0; i < keys.length; i++) {
			map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
			Intent next = screen.getNextStartedActivity();
			assertEquals(byKey[i].getName(), next.getComponent().getClassName());
			// i == 2 is KEYCODE_A, so the announcement settings intent is kept to open that screen
			// with the extras the map put in it.
			if(i == 2) announce = next;
		}
		assertTrue(map.onSearchRequested());
		assertEquals(MapSearchActivity.class.getName(),
				screen.getNextStartedActivity().getComponent().getClassName());

		// The announcement settings edit the announce file for the map's width
		MapAnnouncementSettingsActivity settings =
				Robolectric.buildActivity(MapAnnouncementSettingsActivity.class, announce).setup().get();
		assertEquals(app.getAnnounceKey(0), settings.getPreferenceManager().getSharedPreferencesName());
		CheckBoxPreference city = (CheckBoxPreference)settings.findPreference(s(R.string.loc_key_city));
		assertTrue(city.isChecked());
		// The click toggles and stores the checkbox; reading back with default true passes only if
		// false was written.
		city.performClick(settings.getPreferenceScreen());
		assertEquals(false, app.getSharedPreferences(app.getAnnounceKey(0), 0)
				.getBoolean(s(R.string.loc_key_city), true));
	}

	@Test
	public void aGotoPointGoesToTheScreensOpenedUntilAOneFingerTap() {
		MapActivity map = open();
		ShadowActivity screen = shadowOf(map);
		Intent go = new Intent(app, MapActivity.class);
		go.putExtra(s(R.string.key_iac_goto_location), new SuperLoc(new Location("virtual"), "Stop"));
		// onNewIntent with a goto location makes the map's Favorites intent carry the
		// key_iac_review_location extra.
		map.onNewIntent(go);
		screen.clickMenuItem(R.id.favorites);
		assertTrue(screen.getNextStartedActivity().hasExtra(s(R.string.key_iac_review_location)));

		View container = map.findViewById(R.id.map_view_container);
		int[] at = new int[2];
		container.getLocationOnScreen(at);
		// Centre of the map container in screen coordinates, so the events land on the map view.
		float x = at[0] + container.getWidth() / 2f, y = at[1] + container.getHeight() / 2f;
		// Down at 0 ms and up at 10 ms at the same point, with one pointer, make a one-finger tap,
		// after which the Favorites intent loses that extra.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		screen.clickMenuItem(R.id.favorites);
		assertFalse(screen.getNextStartedActivity().hasExtra(s(R.string.key_iac_review_location)));
	}

	@Test
	public void announcementSettingsNeedTheMapWidth() {
		// Built without an intent carrying the map width, the settings screen finishes during
		// create.
		assertTrue(Robolectric.buildActivity(MapAnnouncementSettingsActivity.class).create().get().isFinishing());
	}
}
