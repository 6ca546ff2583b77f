package org.cyvaro.avigenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Vibrator;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;

import org.cyvaro.avigenie.activity.FavoritesStore;
import org.cyvaro.avigenie.poi.Favorite;
import org.cyvaro.avigenie.util.NavUtils;
import org.cyvaro.nearbyonline.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

	private AVIGenieApplication app() {
		return (AVIGenieApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void feedNamesAreTitleCasedOnlyWhenAllCapitals() {
		assertEquals("Main St North", AppHelper.localize(Locale.US, "MAIN ST NORTH"));
		assertEquals("10th Ave", AppHelper.localize(Locale.US, "10TH AVE"));
		assertEquals("McDonald Rd", AppHelper.localize(Locale.US, "McDonald Rd"));
		assertEquals("", AppHelper.localize(Locale.US, null));
		assertEquals("Broadway", AppHelper.applyPrefix("", AppHelper.formatPlaceName("  Broadway ")));
		Matcher m = AppHelper.placeNamePattern().matcher("12 Main St, Springfield");
		assertTrue(m.find());
		assertEquals("12", m.group(1));
		assertEquals("Main St", m.group(2));
	}

	@Test
	public void tonesHaveTheAskedLengthAndLevel() {
		short[] s = ToneGenerator.generate(1000f, 0.1f, -12f);
		assertEquals(ToneGenerator.SAMPLE_RATE / 10, s.length);
		int peak = 0;
		for (short v : s)
			peak = Math.max(peak, Math.abs(v));
		assertEquals(32767 * Math.pow(10, -12 / 20.0), peak, 60);
		assertEquals(0, s[0]);
		assertTrue(Math.abs(s[s.length - 1]) < 100);
	}

	@Test
	public void keywordRadiusStaysWithinTheSteps() {
		RadiusSetting r = new RadiusSetting(app(), 17);
		assertEquals(app().getRadiusDistanceFor(app().createMaxRadius()), r.getKeywordRadius(5));
		assertEquals(app().getRadiusDistanceFor(new RadiusSetting(app(), 16)), r.getKeywordRadius(-1));
		assertEquals(app().formatRadius(new RadiusSetting(app(), 0)), new RadiusSetting(app(), 1).getKeywordRadiusText(-3));
		assertEquals(r.getRadiusText(), r.getKeywordRadiusText(0));
	}

	@Test
	public void savedFavoriteFallsBackToKeyThenCoordinates() {
		SuperLoc loc = new SuperLoc("gps");
		loc.setLatitude(38.25);
		loc.setLongitude(-85.75);
		NavUtils.saveFavorite(loc, "", "12 Main St");
		NavUtils.saveFavorite(loc, null, null);
		NavUtils.saveFavorite(loc, "Home", "12 Main St");
		FavoritesStore store = new FavoritesStore(app());
		store.open();
		Cursor c = store.query();
		String[] names = new String[3];
		String[] originals = new String[3];
		for (int i = 0; c.moveToNext(); i++) {
			Favorite f = (Favorite) store.get(c.getLong(0));
			names[i] = f.getName();
			originals[i] = f.getOriginalName();
		}
		c.close();
		store.close();
		assertEquals("12 Main St", names[0]);
		assertEquals(NavUtils.describeLocation(loc), names[1]);
		assertEquals("N 38 15.000, W 85 45.000", names[1]);
		assertEquals("Home", names[2]);
		assertEquals("12 Main St", originals[2]);
	}

	@Test
	public void superLocSurvivesAParcel() {
		SuperLoc loc = new SuperLoc("gps", "Stop 4");
		loc.setLabel("Main St");
		loc.setLatitude(38.5);
		android.os.Parcel p = android.os.Parcel.obtain();
		loc.writeToParcel(p, 0);
		p.setDataPosition(0);
		SuperLoc back = (SuperLoc) SuperLoc.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals("Stop 4", back.getTag());
		assertEquals("Main St", back.getLabel());
		assertEquals(38.5, back.getLatitude(), 0.0);
	}

	@Test
	public void deviceCallsWorkOnTheHost() throws Exception {
		AppHelper.vibrate(50L);
		assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		AppHelper.playSamples(ToneGenerator.generate(440f, 0.05f, -12f));
		AppHelper.beep();
		AppHelper.playRaw(app(), R.raw.compass_on);
		AppHelper.signalUpperLimit();

		android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		AppHelper.showAlert(activity, R.string.er_error, R.string.er_invalid_lat_lon, null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		assertEquals(app().getString(R.string.er_invalid_lat_lon), shadowOf(d).getMessage().toString());

		// Map data counts as installed once map_version lies beside the data source.
		File sd = new File(app().getFilesDir(), "sd");
		app().getPrefs().edit().putString(app().getString(R.string.settings_key_sd_card_path), sd.getPath()).commit();
		File data = new File(app().getDataSourcePath()).getParentFile();
		assertFalse(AppHelper.isMapViewAvailable());
		data.mkdirs();
		new File(data, "map_version").createNewFile();
		assertTrue(AppHelper.isMapViewAvailable());
		AppHelper.deleteFiles(sd, false);
		assertTrue(sd.isDirectory());
		assertEquals(0, sd.list().length);
		assertFalse(AppHelper.isMapViewAvailable());
	}
}
