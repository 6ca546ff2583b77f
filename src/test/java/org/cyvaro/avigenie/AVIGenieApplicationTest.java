/*
 * Checks the application's radius ladder and its labels in yards, feet, metres and miles, the
 * choice between two announcement preference files by distance, and how default preferences are
 * written once and restored on reset. Each test reads and writes the real SharedPreferences of the
 * Robolectric application.
 */
package org.cyvaro.avigenie;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.cyvaro.nearbyonline.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's own rules: radius steps and labels, announce files, defaults and reset. */
@RunWith(RobolectricTestRunner.class)
public class AVIGenieApplicationTest {
	/**
	 * Robolectric gives each test a fresh application, so preferences changed in one test do not
	 * carry into the next.
	 */
	private final AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();

	private String key(int id) {
		return app.getString(id);
	}

	@Test
	public void radiusStepsStopAtBothEnds() {
		RadiusSetting r = app.getRadiusSetting();
		assertEquals(6, r.getIndex()); // the saved default
		// false jumps to the smallest radius, after which stepping down reports false and stays at
		// index 0.
		app.setRadiusExtreme(false);
		assertFalse(app.stepRadius(false));
		assertEquals(0, r.getIndex());
		// 25 yards is 22.86 m, which comes out as 23.
		assertEquals(23, app.getRadiusDistance()); // 25 yards in metres
		assertTrue(app.stepRadius(true));
		assertEquals(1, r.getIndex());
		app.setRadiusExtreme(true);
		assertFalse(app.stepRadius(true));
		assertEquals(18, r.getIndex());
		// 30 miles is 48280.32 m, which comes out as 48280.
		assertEquals(48280, app.getRadiusDistance()); // 30 miles
		app.setBooleanPref(key(R.string.settings_key_metric), true);
		// The same top index reads as 50 km once metric is on.
		assertEquals(50000, app.getRadiusDistance());
	}

	@Test
	public void radiusLabelsFollowUnits() {
		assertEquals("300 yards", label(6));
		assertEquals("1 mile", label(11));
		assertEquals("5 miles", label(15));
		app.setBooleanPref(key(R.string.settings_key_feet), true);
		assertEquals("900 feet", label(6));
		// The feet setting only changes the short distances; index 12 still reads in miles.
		assertEquals("2 miles", label(12)); // feet leaves miles alone
		app.setBooleanPref(key(R.string.settings_key_metric), true);
		assertEquals("300 meters", label(6));
		assertEquals("1.5 kilometers", label(11));
	}

	private String label(int index) {
		return app.formatRadius(app.createRadius(index));
	}

	@Test
	public void announceFileChosenByDistance() {
		String prefix = app.getPackageName() + "_map_announce_";
		// The switch lies between 8046 and 8047 metres: shorter distances use file 0, longer ones
		// file 1.
		assertEquals(prefix + "0", app.getAnnounceKey(8046f));
		assertEquals(prefix + "1", app.getAnnounceKey(8047f));
		// near file: cities and towns get the street name, far file does not
		String street = key(R.string.loc_key_streetname);
		// The fallbacks are the opposite of the expected values, so only a stored default can
		// pass: street name on in the near file, off in the far one.
		assertTrue(announcePrefs(0).getBoolean(street, false));
		assertFalse(announcePrefs(1).getBoolean(street, true));
	}

	private SharedPreferences announcePrefs(int file) {
		return app.getSharedPreferences(app.getPackageName() + "_map_announce_" + file, Context.MODE_PRIVATE);
	}

	@Test
	public void defaultsWrittenOnceAndResetKeepsStoragePath() {
		String decimals = key(R.string.settings_key_dmf_decimal_places);
		String path = key(R.string.settings_key_sd_card_path);
		String city = key(R.string.loc_key_city);
		assertEquals(3, app.getIntPref(decimals));
		assertTrue(announcePrefs(0).getBoolean(city, false));

		app.setIntPref(decimals, 1);
		app.getPrefs().edit().putString(path, "/sdcard/elsewhere").commit();
		announcePrefs(0).edit().putBoolean(city, false).commit();
		// Calling onCreate again stands in for a later start; the defaults must not overwrite the
		// values just changed.
		app.onCreate(); // a later start keeps the user's choices
		assertEquals(1, app.getIntPref(decimals));
		assertFalse(announcePrefs(0).getBoolean(city, true));

		// A stray key in that screen's own preference file shows whether reset clears it.
		app.getSharedPreferences("activity.NearbyActivity", Context.MODE_PRIVATE).edit().putBoolean("x", true).commit();
		app.resetPreferences();
		assertEquals(3, app.getIntPref(decimals));
		assertTrue(announcePrefs(0).getBoolean(city, false));
		// Reset restores the defaults but leaves the storage path as the user set it.
		assertEquals("/sdcard/elsewhere", app.getStringPref(path));
		assertFalse(app.getSharedPreferences("activity.NearbyActivity", Context.MODE_PRIVATE).contains("x"));
	}
}
