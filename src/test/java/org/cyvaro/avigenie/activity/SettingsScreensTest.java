/*
 * Drives the settings, route settings and about screens under Robolectric and checks what each
 * change does outside the screen. Preference clicks are read back through the application's stored
 * booleans, the voicing switch is also checked against a speech service bound before the change,
 * and the about text is compared with the application title. Each activity is built with setup()
 * so its preference screen exists before findPreference is called.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.nearbyonline.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Settings, route settings and about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private AVIGenieApplication app;

	@Before
	public void setUp() {
		// Robolectric's application object is the app's own class, so the cast gives access to the
		// preference helpers used in the assertions.
		app = (AVIGenieApplication)RuntimeEnvironment.getApplication();
		// Granted before every test so the screens and the service find these permissions already
		// held when they check them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void aSettingChangeReachesTheRunningService() {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Reporting a successful init on the last created speech engine makes it ready, so the
		// first speak call below can return true.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		NearbyService service = Robolectric.buildService(NearbyService.class).create().get();
		// The binder is kept across the settings change so the test can show that the same running
		// service sees the new value without being rebuilt.
		NearbyController binder = (NearbyController)service.onBind(new Intent(app, NearbyService.class));
		assertTrue(binder.speak("one"));

		// A fake speech engine that the package manager resolves for the speech-service intent, so
		// the synth list has exactly one known entry.
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "org.example.tts";
		engine.serviceInfo.nonLocalizedLabel = "Example speech";
		engine.serviceInfo.applicationInfo = new ApplicationInfo();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		// The engine is registered before the settings screen is built, and the screen's synth
		// list is read afterwards.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String key = app.getString(R.string.settings_key_self_voicing);
		CheckBoxPreference voicing = (CheckBoxPreference)settings.findPreference(key);
		// Self-voicing starts enabled, so a single click turns it off.
		assertTrue(voicing.isChecked());
		voicing.performClick(settings.getPreferenceScreen());

		// Stored in the app's settings, and the service stops speaking at once
		assertFalse(app.getBooleanPref(key));
		// speak now returns false and queues nothing, so the spoken list still holds only the
		// first phrase.
		assertFalse(binder.speak("two"));
		assertEquals(Arrays.asList("one"), tts.getSpokenTextList());

		// The speech engines offered are the device's
		ListPreference synth = (ListPreference)settings.findPreference(
				app.getString(R.string.settings_key_choose_synth));
		// Entries carry the engine's label, and entry values carry its package name.
		assertEquals(Arrays.asList("Example speech"), Arrays.asList(synth.getEntries()));
		assertEquals(Arrays.asList("org.example.tts"), Arrays.asList(synth.getEntryValues()));
	}

	@Test
	public void routeSettingsEditTheSettingsFile() {
		RouteSettingsActivity route = Robolectric.buildActivity(RouteSettingsActivity.class).setup().get();
		String key = app.getString(R.string.settings_key_route_ferries);
		CheckBoxPreference ferries = (CheckBoxPreference)route.findPreference(key);
		// Ferries start allowed; one click turns them off and the stored value follows at once.
		assertTrue(ferries.isChecked());
		ferries.performClick(route.getPreferenceScreen());
		assertFalse(app.getBooleanPref(key));
		ListPreference optimization = (ListPreference)route.findPreference(
				app.getString(R.string.settings_key_route_optimization_index));
		// The optimization list holds "1" before any click.
		assertEquals("1", optimization.getValue());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The about screen's text is the first child of the content frame, so it is read by
		// position, not by id.
		ViewGroup content = (ViewGroup)about.findViewById(android.R.id.content);
		TextView text = (TextView)content.getChildAt(0);
		assertEquals(app.getString(R.string.app_title) + " 1.0", text.getText().toString()); // the manifest's versionName
	}
}
