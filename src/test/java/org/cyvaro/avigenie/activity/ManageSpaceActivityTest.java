/*
 * Each test clicks one of the manage-space buttons, checks that the confirmation dialog shows the
 * matching prompt, presses or cancels it, then checks preferences, databases and files. setUp
 * moves the storage path into a temporary folder, turns the metric preference on, and creates an
 * empty transit.db under the data path plus a landmarks database, so every action has something
 * visible to change. The confirm and press helpers are used as a pair, and press idles the main
 * looper so work posted by the dialog click has run before any assertion.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.nearbyonline.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Manage space: each action after its confirmation; cancel and "no" change nothing. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {

	/**
	 * A fresh folder for each test, removed afterwards, so files created or deleted here never
	 * carry over to the next test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AVIGenieApplication app;
	private ManageSpaceActivity screen;
	private String path;
	private File transitMap;

	@Before
	public void setUp() throws Exception {
		app = (AVIGenieApplication)RuntimeEnvironment.getApplication();
		// Storage moved away from the default: transit maps follow it
		path = folder.getRoot().getAbsolutePath();
		// commit() writes synchronously, so the activity built below already sees the moved path;
		// metric starts true so that a reset to defaults shows up as false.
		app.getPrefs().edit().putString(s(R.string.settings_key_sd_card_path), path)
				.putBoolean(s(R.string.settings_key_metric), true).commit();
		File transitDir = new File(app.getDataPath());
		transitDir.mkdirs();
		transitMap = new File(transitDir, "transit.db");
		transitMap.createNewFile();
		// Closing at once leaves just the database file, which databaseList then reports by name.
		app.openOrCreateDatabase("landmarks", 0, null).close();
		screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
	}

	private String s(int id) {
		return app.getString(id);
	}

	/**
	 * Asserting the prompt text here makes a button wired to the wrong dialog fail before any
	 * dialog button is pressed.
	 */
	private AlertDialog confirm(int button, int prompt) {
		screen.findViewById(button).performClick();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(prompt), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reset while the main screen's location service runs: it hears the cleared file and keeps going. */
	@Test
	public void resetSettingsKeepsTheStoragePath() {
		assertEquals(ManageSpaceActivity.class.getName(), app.getApplicationInfo().manageSpaceActivityName);
		transitMap.delete(); // an empty file is no transit database
		// A live service, a running main screen and a first GPS location are set up so that the
		// reset happens while location updates flow.
		NearbyController service = TestSupport.provideService();
		Robolectric.buildActivity(NearbyActivity.class).setup();
		TestSupport.sendFix(service, 47.3769, 8.5417);
		app.getPrefs().edit().putString(s(R.string.settings_key_rg_provider), "1").commit();
		// Row checkboxes are kept in the default preferences; after the reset the key must be gone
		// altogether, not merely false.
		SharedPreferences rows = PreferenceManager.getDefaultSharedPreferences(app);
		rows.edit().putBoolean(s(R.string.loc_key_streetname), true).commit();

		press(confirm(R.id.default_settings_button, R.string.dlg_prompt_default_settings),
				DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.getBooleanPref(s(R.string.settings_key_metric)));
		assertEquals("0", app.getStringPref(s(R.string.settings_key_rg_provider)));
		assertEquals(path, app.getStringPref(s(R.string.settings_key_sd_card_path)));
		assertFalse(rows.contains(s(R.string.loc_key_streetname)));
		assertTrue(screen.exitPending);
		// A second location after the reset: the test fails only if handling it throws.
		TestSupport.sendFix(service, 47.3770, 8.5417);
	}

	@Test
	public void deleteFavoritesAndTransitMapsAfterConfirmation() {
		press(confirm(R.id.delete_favorites_button, R.string.dlg_prompt_delete_favorites),
				DialogInterface.BUTTON_POSITIVE);
		// Every database is gone, not only landmarks, while the transit file is left for its own
		// button.
		assertEquals(0, app.databaseList().length);
		assertTrue(transitMap.exists());

		press(confirm(R.id.delete_transit_maps_button, R.string.dlg_prompt_delete_transit_maps),
				DialogInterface.BUTTON_POSITIVE);
		assertFalse(transitMap.exists());
		assertTrue(transitMap.getParentFile().isDirectory());
	}

	@Test
	public void cancelAndNoChangeNothing() {
		// cancel() takes the dismiss path rather than a button, so it is checked apart from the
		// two negative presses.
		confirm(R.id.default_settings_button, R.string.dlg_prompt_default_settings).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		press(confirm(R.id.delete_favorites_button, R.string.dlg_prompt_delete_favorites),
				DialogInterface.BUTTON_NEGATIVE);
		press(confirm(R.id.delete_transit_maps_button, R.string.dlg_prompt_delete_transit_maps),
				DialogInterface.BUTTON_NEGATIVE);

		assertTrue(app.getBooleanPref(s(R.string.settings_key_metric)));
		assertTrue(Arrays.asList(app.databaseList()).contains("landmarks"));
		assertTrue(transitMap.exists());
		assertFalse(screen.exitPending);
	}
}
