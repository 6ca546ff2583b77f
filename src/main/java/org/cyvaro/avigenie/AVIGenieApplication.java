/*
 * Acts as the process-wide Android Application that loads localized setting labels, seeds default
 * preferences, and owns the shared location tracker, search radius, transit database and
 * text-to-speech engine. onCreate builds these in a fixed order: the label maps, then the settings
 * file and its defaults, then the radius index read back from settings, and finally TTS and the
 * transit database. Other code reads and writes settings through the typed helpers, and it steps
 * and formats the search radius through two parallel 19-entry tables. Speech goes through speak(),
 * which takes audio focus. AppMessageHandler dispatches progress messages to utteranceStarted and
 * utteranceFinished, which keep per-id counts, notify listeners and release focus once nothing is
 * pending.
 */
package org.cyvaro.avigenie;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.EngineInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.cyvaro.avigenie.callback.StringCallback;
import org.cyvaro.avigenie.location.LocationSource;
import org.cyvaro.avigenie.location.LocationTracker;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.nearbyonline.R;

/**
 * One instance per process; passing it as the listener to the TextToSpeech constructor routes the
 * engine's initialisation result to onInit.
 */
public class AVIGenieApplication extends Application implements TextToSpeech.OnInitListener {

	/** not release **/
	public boolean debuggable;
	/**
	 * LocationTracker created in onCreate; applyStartupLocation pushes the saved startup position
	 * into it.
	 */
	private LocationSource locator;

	/**
	 * Codes 0, 1 and 2 match the cases AppMessageHandler switches on, so changing one here
	 * requires the same change there.
	 */
	final int MSG_START = 0;
	final int MSG_DONE = 1;
	final int MSG_STOPPED = 2;

	/**
	 * Built with the no-argument Handler constructor while this object is constructed, so it is
	 * bound to the looper of that thread and the utterance callbacks it dispatches run there.
	 */
	Handler handler = new AppMessageHandler(this);

	// This holds the multiple-language friendly names for the various
	// settings
	private HashMap labelNames = new HashMap();
	/**
	 * Copy of labelNames without ids 0, 6, 9, 13, 16 and 18; its localized strings are used as the
	 * keys of the two announce preference files.
	 */
	private HashMap announceLabels = new HashMap();

	/**
	 * Startup position that initDefaultPreferences writes when no startup latitude is stored yet.
	 */
	private final double defaultLat = 38.25623691;
	private final double defaultLon = -85.71433861;

	/**
	 * Null until onCreate assigns it; every get and set helper below dereferences it, so none of
	 * them may run earlier.
	 */
	private SharedPreferences prefs = null;

	// So that we don't have to re-create these every time they're used,
	// and the all-important default
	private final int[] imperialSteps = { 25, 50, 75, 100, 150, 175, 300, 400,
			500, 750, 1000, 1760, 3520, 5280, 7040, 8800, 17600, 35200, 52800 };
	/**
	 * Both tables have 19 entries and share one radius.index, so stepRadiusFor bounds on
	 * imperialSteps.length and the index stays valid when the metric setting is toggled.
	 */
	private final int[] metricSteps = { 25, 50, 75, 100, 150, 175, 300, 400,
			500, 750, 1000, 1500, 3000, 5000, 7500, 10000, 15000, 30000, 50000 };
	/**
	 * Its index starts at whatever RadiusSetting assigns; onCreate stores that as the default
	 * radius preference and then replaces it with the saved value.
	 */
	private RadiusSetting radius = new RadiusSetting(this);

	// TTS information
	private TextToSpeech tts = null;
	/**
	 * Becomes true only after onInit reports SUCCESS; until then speak and isSpeaking return false
	 * and stopSpeech does nothing.
	 */
	private boolean ttsReady = false;

	/**
	 * Notified of every utterance start and finish; addListener keeps the list free of duplicates.
	 */
	ArrayList<StringCallback> listeners = new ArrayList<StringCallback>();

	// Pause flag; nothing reads or sets it
	private boolean paused = false;

	/** The transit database. */
	private TransitDatabase transitManager = null;

	/**
	 * Releases the speech engine only if initialisation succeeded; any Throwable from
	 * Object.finalize is swallowed.
	 */
	@Override
	protected void finalize() {
		if (ttsReady) {
			tts.shutdown();
			tts = null;
			ttsReady = false;
		}

		try {
			super.finalize();
		} catch (Throwable thr) {
		}
	}

	private void handleError(String errMessage, String errDetails) {
	}

	public static boolean isDevBuild() {
		return false;
	}

	AudioManager audioManager = null;
	boolean audioFocusHeld = false;
	boolean utteranceProgressSupported = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		// UtteranceProgressListener exists only from API 15, so onInit registers the progress
		// handler only when this flag is set.
		utteranceProgressSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

		// Integer ids 0 to 18 map to localized label strings; the same ids appear in the announce
		// default arrays in initDefaultPreferences.
		labelNames.put(6,
				this.getString(R.string.loc_key_heading));
		labelNames.put(7,
				this.getString(R.string.loc_key_streetnum));
		labelNames.put(8,
				this.getString(R.string.loc_key_streetname));
		labelNames.put(9,
				this.getString(R.string.loc_key_approaching));
		labelNames.put(4,
				this.getString(R.string.loc_key_city));
		labelNames.put(3,
				this.getString(R.string.loc_key_county));
		labelNames.put(2,
				this.getString(R.string.loc_key_state));
		labelNames.put(1,
				this.getString(R.string.loc_key_country));
		labelNames.put(10,
				this.getString(R.string.loc_key_nearby));
		labelNames.put(11,
				this.getString(R.string.loc_key_nearby_distance));
		labelNames.put(13,
				this.getString(R.string.loc_key_speed));
		labelNames.put(14,
				this.getString(R.string.loc_key_latitude));
		labelNames.put(15,
				this.getString(R.string.loc_key_longitude));
		labelNames.put(16,
				this.getString(R.string.loc_key_altitude));
		labelNames.put(17,
				this.getString(R.string.loc_key_accuracy));
		labelNames.put(18,
				this.getString(R.string.loc_key_numsats));
		labelNames.put(0,
				this.getString(R.string.loc_key_source));
		labelNames.put(12,
				this.getString(R.string.loc_key_watch));
		labelNames.put(5,
				this.getString(R.string.loc_key_zipcode));

		// announceLabels has to be filled here, before initDefaultPreferences, because
		// applyAnnounceDefaults iterates it.
		announceLabels.putAll(labelNames);
		// These are never announced
		announceLabels.remove(Integer.valueOf(0));
		announceLabels.remove(Integer.valueOf(6));
		announceLabels.remove(Integer.valueOf(9));
		announceLabels.remove(Integer.valueOf(13));
		announceLabels.remove(Integer.valueOf(16));
		announceLabels.remove(Integer.valueOf(18));

		// Settings live in a private file named by getSettingsName, separate from the package's
		// default preference file that resetPreferences also clears.
		prefs = getApplicationContext().getSharedPreferences(getSettingsName(),
				MODE_PRIVATE);

		// Runs before radius.index is read, so that a fresh install already has a radius
		// preference to read back.
		initDefaultPreferences();

		locator = new LocationTracker(this);
		// getIntPref falls back to 0 for a missing key; after the defaults step the key holds
		// either the saved index or the initial index of radius.
		radius.index = this.getIntPref(this.getResources().getString(
				R.string.settings_key_places_radius));
		// The application is handed to AppHelper before AppHelper.init() is called.
		AppHelper.setApplication(this);
		// True when the installed package carries the manifest's debuggable flag.
		debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		AppHelper.init();

		tts = new TextToSpeech(this, this);
		// Used by speak, stopSpeech and utteranceFinished to request and abandon audio focus.
		audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		AppHelper.setVibrator((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE));

		transitManager = new TransitDatabase(this.getApplicationContext());
	}

	public final LocationSource getLocator() {
		return locator;
	}

	// / Preferences stuff

	private void initDefaultPreferences() {
		// Writes the default value of every setting that is not set yet.
		Resources res = this.getResources();
		SharedPreferences prefs = this.prefs;
		// Every default except the SD card path goes through this one editor and is committed
		// together at the end; a key already present is kept, except the beta-expired flag.
		Editor editor = prefs.edit();
		String settingName;

		settingName = res.getString(R.string.settings_key_version);
		if (!prefs.contains(settingName))
			editor.putInt(settingName, 0);

		settingName = res.getString(R.string.settings_key_self_voicing);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_pedestrian_mode);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, false);

		settingName = res.getString(R.string.settings_key_heading_guidance);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_include_address);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, false);

		settingName = res.getString(R.string.settings_key_compass_mode);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, false);

		settingName = res.getString(R.string.settings_key_geobeam_mode);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_startup_lat);
		// Only the latitude key is checked, and both coordinates are written together so that they
		// stay paired.
		if (!prefs.contains(settingName)) {
			editor.putString(settingName, String.valueOf(defaultLat));
			editor.putString(res.getString(R.string.settings_key_startup_lon),
					String.valueOf(defaultLon));
		}

		settingName = res
				.getString(R.string.settings_key_continuous_update_approaching);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_dmf_minutes);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_dmf_decimal_places);
		if (!prefs.contains(settingName))
			editor.putInt(settingName, 3);

		settingName = res.getString(R.string.settings_key_places_radius);
		// Stores the index that radius holds at this point, which during onCreate is the initial
		// RadiusSetting value.
		if (!prefs.contains(settingName))
			editor.putInt(settingName, radius.index);

		settingName = res.getString(R.string.settings_key_disclaimer_accepted);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, false);

		settingName = res.getString(R.string.settings_key_lat_lon_walker_index);
		if (!prefs.contains(settingName))
			editor.putInt(settingName, 2);

		settingName = res.getString(R.string.settings_key_sd_card_path);
		// This default is written and committed at once through its own editor, separately from
		// the batch commit below.
		if (!prefs.contains(settingName)) {

			// Defaults to the app-specific external files directory returned by
			// getExternalFilesDir(null).
			String default_path = getExternalFilesDir(null).getAbsolutePath();
			Editor ed = prefs.edit();
			ed.putString(getString(R.string.settings_key_sd_card_path),
					default_path);
			ed.commit();
		}

		settingName = res.getString(R.string.settings_key_old_orientation);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, false);

		settingName = res
				.getString(R.string.settings_key_route_optimization_index);
		if (!prefs.contains(settingName))
			editor.putString(settingName, "1");

		settingName = res.getString(R.string.settings_key_route_highways);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_route_unpaved);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_route_toll_roads);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_route_ferries);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_metric);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, false);

		settingName = res.getString(R.string.settings_key_heading_type_index);
		if (!prefs.contains(settingName))
			editor.putInt(settingName, 0);

		settingName = res.getString(R.string.settings_key_indicate_off_road);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_follow_roads);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, false);

		settingName = res.getString(R.string.settings_key_beta_expired);
		// Written without a contains() check, so every run, including those from onCreate and
		// resetPreferences, sets it back to false.
		editor.putBoolean(settingName, false);

		settingName = res.getString(R.string.settings_key_feet);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, false);

		settingName = res.getString(R.string.settings_key_rg_provider);
		if (!prefs.contains(settingName))
			editor.putString(settingName, "0");

		settingName = res.getString(R.string.settings_key_poi_clock_face);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_num_pois_per_location);
		if (!prefs.contains(settingName))
			editor.putInt(settingName, 4);

		settingName = res.getString(R.string.settings_key_detailed_transit);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_nearby_places);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		settingName = res.getString(R.string.settings_key_nearby_favorites);
		if (!prefs.contains(settingName))
			editor.putBoolean(settingName, true);

		editor.commit();

		// Ids listed here default to announced (true) in the matching announce file, and every
		// other id in announceLabels defaults to false; file 0 is used for short distances and
		// file 1 for long ones, as chosen by getAnnounceKey.
		Integer[] boolsCitiesTowns = { 1, 2, 3, 4, 8, 10 };
		Integer[] boolsCountries = { 1, 2, 3, 4, 10 };
		applyAnnounceDefaults(boolsCitiesTowns,
				this.getSharedPreferences(this.getAnnounceKeyPrefix() + "0",
						MODE_PRIVATE));
		applyAnnounceDefaults(boolsCountries,
				this.getSharedPreferences(this.getAnnounceKeyPrefix() + "1",
						MODE_PRIVATE));
	}

	public final SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Missing keys read as false, null and 0 in these three getters.
	 */
	public final boolean getBooleanPref(String name) {
		return prefs.getBoolean(name, false);
	}

	public final String getStringPref(String name) {
		return prefs.getString(name, null);
	}

	public final int getIntPref(String name) {
		return prefs.getInt(name, 0);
	}

	public final String getSettingsName() {
		return getApplicationContext().getApplicationInfo().packageName
				+ "_settings";
	}

	/**
	 * commit() writes synchronously on the calling thread, so the value is on disk when the setter
	 * returns.
	 */
	public final void setBooleanPref(String name, boolean val) {
		Editor editor = prefs.edit();
		editor.putBoolean(name, val);
		editor.commit();
	}

	public final void setIntPref(String name, int val) {
		Editor editor = prefs.edit();
		editor.putInt(name, val);
		editor.commit();
	}

	/**
	 * Both values are stored as strings, which applyStartupLocation parses back with
	 * Double.parseDouble.
	 */
	public final void saveStartupLocation(double lat, double lon) {
		Resources res = this.getResources();
		String settingName = res.getString(R.string.settings_key_startup_lat);
		String lonSettingName = res
				.getString(R.string.settings_key_startup_lon);

		Editor editor = prefs.edit();
		editor.putString(settingName, String.valueOf(lat));
		editor.putString(lonSettingName, String.valueOf(lon));
		editor.commit();
	}

	public final String getDataSourcePath() {
		// Built from the configured SD card path, not from getDataPath.
		return this.getSdCardPath() + "/navigenie_sdk/data/datasource.xml";
	}

	/**
	 * True when a map_version file exists and its trimmed content is not empty; a read error also
	 * gives false.
	 */
	public final boolean hasMapVersion() {
		return !getMapVersion().isEmpty();
	}

	public final void applyStartupLocation() {
		Resources res = this.getResources();
		String settingName = res.getString(R.string.settings_key_startup_lat);
		String lonSettingName = res
				.getString(R.string.settings_key_startup_lon);

		String latVal = getStringPref(settingName);
		String lonVal = getStringPref(lonSettingName);
		// A stored value that is not a number makes parseDouble throw NumberFormatException here.
		if (latVal != null && lonVal != null) {
			Location l = new Location("");
			l.setTime(System.currentTimeMillis());
			l.setLatitude(Double.parseDouble(latVal));
			l.setLongitude(Double.parseDouble(lonVal));
			l.setProvider(getResources().getString(
					R.string.fake_provider_virtual));
			// The tracker receives the saved position stamped with the current time and the
			// provider name from fake_provider_virtual.
			locator.setLocation(l);
		}
	}

	public static String getAppDataDir() {
		// mkdirs runs on every call and its result is ignored; the path is returned either way.
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NearbyExplorerOnline";
		new File(dir).mkdirs();
		return dir;
	}

	/// Map-related stuff

	public final boolean checkMapData() {
		if (hasMapVersion()) {

		}

		return false;
	}

	/// Radius stuff
	public final int getRadiusDistance() {
		return getRadiusDistanceFor(this.radius);
	}

	/**
	 * Returns metric-table values directly; imperial yard values are divided by about 1.0936 and
	 * rounded with rint. Example: at index 13, imperial 5280 / 1.0936 ≈ 4828.03 gives 4828, while
	 * metric returns 5000; at index 0, 25 yards gives 23.
	 */
	public final int getRadiusDistanceFor(RadiusSetting radius) {
		int[] stepTable = imperialSteps;
		boolean metric = getBooleanPref(getString(R.string.settings_key_metric));
		if (metric) {
			stepTable = metricSteps;
		}
		// radius.index must lie in 0..18, or the array access throws
		// ArrayIndexOutOfBoundsException.
		int yards = stepTable[radius.index];
		return metric ? yards : (int) Math.rint(yards / 1.0936132983333333);
	}

	public final RadiusSetting getRadiusSetting() {
		return this.radius;
	}

	// returns true if a distance change was made, false otherwise
	public final boolean stepRadius(boolean forwards) {
		return stepRadiusFor(forwards, radius);
	}

	/**
	 * Moves the index one step and undoes the move at either end. Example: index 18 moved forwards
	 * becomes 19, which equals the table length, so it is restored to 18 and false is returned;
	 * index 0 moved backwards likewise stays 0 and returns false.
	 */
	public final boolean stepRadiusFor(boolean forwards, RadiusSetting radius) {
		if (forwards) {
			if (++radius.index == imperialSteps.length) {
				radius.index--;
				return false;
			}
		} else {
			if (--radius.index < 0) {
				radius.index++;
				return false;
			}
		}
		return true;
	}

	public final String getRadiusLabel() {
		return this.formatRadius(radius);
	}

	/**
	 * Metric values go to AppHelper.formatMetricDistance. Imperial values of 1760 yards or more
	 * are shown in whole miles by integer division, so 3520 gives "2 miles" and 52800 gives "30
	 * miles", and exactly 1760 uses the singular resource. Smaller values are shown in yards, or
	 * tripled into feet when the feet setting is on, so 300 becomes "900 feet".
	 */
	public final String formatRadius(RadiusSetting radius) {
		int[] stepTable = this.imperialSteps;
		boolean metric = this.getBooleanPref(this.getString(R.string.settings_key_metric));
		if (metric)
			stepTable = this.metricSteps;
		boolean feet = this.getBooleanPref(this.getString(R.string.settings_key_feet));
		int yards = stepTable[radius.index];
		String retval = String.valueOf(yards);

		if (metric) {
			retval = AppHelper.formatMetricDistance(yards);
		} else {
			boolean miles = (yards >= 1760);
			if (miles) {
				if (yards == 1760)
					retval = String.format(Locale.getDefault(), "1 %s", this
							.getResources().getString(R.string.mile));
				else
					retval = String.format(Locale.getDefault(), "%d %s", yards
							/ 1760, this.getResources()
							.getString(R.string.miles));
			} else {
				yards *= (feet ? 3 : 1);
				retval = String.format(Locale.getDefault(), "%d %s", yards,
						this.getResources().getString(
								feet ? R.string.feet : R.string.yards));
			}
		}

		return retval;
	}

	/**
	 * Index 18, the last step in both tables.
	 */
	public final RadiusSetting createMaxRadius() {
		return new RadiusSetting(this, imperialSteps.length - 1);
	}

	public final void setRadiusExtreme(boolean maximum) {
		this.setRadiusExtremeFor(maximum, radius);
	}

	public final void setRadiusExtremeFor(boolean maximum, RadiusSetting radius) {
		if (!maximum) {
			radius.index = 0;
		} else {
			radius.index = imperialSteps.length - 1;
		}
	}

	/**
	 * Replaces the shared radius object; saveRadius then persists the index of this new object.
	 */
	public final void setRadiusSetting(RadiusSetting radius) {
		this.radius = radius;
	}

	/**
	 * Only the index is persisted, so the distance it stands for follows the metric setting at the
	 * time it is read back.
	 */
	public final void saveRadius() {
		this.setIntPref(this.getString(R.string.settings_key_places_radius),
				this.radius.index);
	}
	
	public final RadiusSetting createRadius(int index) {
		return new RadiusSetting(this, index);
	}

	/// Miscellaneous things

	public final void setDisclaimerAccepted() {
		this.setBooleanPref(
				this.getString(R.string.settings_key_disclaimer_accepted), true);
	}

	/**
	 * If the SD card path contains "org.cyvaro", data lives in its transit subfolder; otherwise it
	 * lives in a NearbyExplorerOnline subfolder. getMapVersion applies the same test.
	 */
	public final String getDataPath() {
		String dir = this.getSdCardPath();
		String dirname;
		if (dir.contains("org.cyvaro")) {
			dirname = dir + "/transit";
		} else {
			dirname = dir + "/NearbyExplorerOnline";
		}
		return dirname;
	}

	private String getSdCardPath() {
		return getStringPref(getString(R.string.settings_key_sd_card_path));
	}

	// TTS INIT implementation
	@Override
	public void onInit(int status) {
		// The callback is ignored once tts has been cleared, as finalize does.
		if (tts != null) {
			ttsReady = (status == TextToSpeech.SUCCESS);

			if (ttsReady) {
				// Some callbacks
				if (utteranceProgressSupported) {
					tts.setOnUtteranceProgressListener(new UtteranceProgressHandler(this));
				}

				// An empty or missing engine preference leaves the engine that TextToSpeech was
				// created with.
				String engine = getStringPref(getString(R.string.settings_key_choose_synth));
				if (engine != null && !engine.equals(""))
					tts.setEngineByPackageName(engine);
			}
		}
	}

	/**
	 * Maps each utterance id to the number of starts not yet matched by a finish or stop; an empty
	 * map means nothing is pending.
	 */
	HashMap utteranceCounts = new HashMap();

	public final boolean speak(String text, HashMap params) {
		boolean retval;
		if (ttsReady) {
			// Transient focus with ducking on the music stream lets other audio lower its volume
			// instead of stopping; the result overwrites audioFocusHeld on every call.
			audioFocusHeld = (audioManager.requestAudioFocus(null,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

			// QUEUE_ADD appends behind anything already queued instead of interrupting it.
			int ret = tts.speak(text, TextToSpeech.QUEUE_ADD, params);
			retval = ret == TextToSpeech.SUCCESS;
			// A text that was never queued produces no finish callback, so the focus taken for it
			// is released here instead.
			if (!retval && audioFocusHeld) {
				audioManager.abandonAudioFocus(null);
				audioFocusHeld = false;
			}
		} else {
			retval = false;
		}

		return retval;
	}

	public final void stopSpeech() {
		if (ttsReady) {
			tts.stop();
			// With the counts cleared, later done or stopped callbacks for these ids find no
			// entry, so they only notify listeners.
			utteranceCounts.clear();
			if (audioFocusHeld) {
				audioManager.abandonAudioFocus(null);
				audioFocusHeld = false;
			}
		}
	}

	public final void addListener(StringCallback callback) {
		// Duplicates are ignored, so each callback is notified once per event.
		if (!listeners.contains(callback)) {
			listeners.add(callback);
		}
	}

	public final void removeListener(StringCallback callback) {
		if (listeners.contains(callback)) {
			listeners.remove(callback);
		}
	}

	public final TtsEngineList getTtsEngines() {
		// Builds parallel lists in which names[i] is an engine package name and labels[i] its
		// display label; tts must already exist, which onCreate ensures.
		TtsEngineList retval = new TtsEngineList(this);
		retval.labels = new ArrayList<String>();
		retval.names = new ArrayList<String>();

		// From API 14 TextToSpeech lists installed engines itself; on older systems engines are
		// found as activities that handle the START_TTS_ENGINE intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			List<EngineInfo> engines = tts.getEngines();
			for (EngineInfo engine : engines) {
				retval.names.add(engine.name);
				retval.labels.add(engine.label);
			}
		} else {
			final Intent intent = new Intent(
					"android.intent.action.START_TTS_ENGINE");
			// An empty array that only fixes the element type for toArray.
			ResolveInfo[] ref = {};
			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> activities = pm.queryIntentActivities(
					intent, 0);
			ResolveInfo[] infos = activities.toArray(ref);
			for (int i = 0; i < infos.length; i++) {
				final String packageName = infos[i].activityInfo.packageName;
				String engineName = infos[i].loadLabel(pm).toString();
				retval.labels.add(engineName);
				retval.names.add(packageName);
			}
		}

		// If the default engine is among those found, a first entry is inserted with name "" and
		// label "<default_engine_name> (<engine label>)", which setTtsEngine maps back to the
		// default engine; if it is not found, no such entry is added.
		String defaultEngineName = tts.getDefaultEngine();
		int defaultEngineIndex = retval.names.indexOf(defaultEngineName);

		if (defaultEngineIndex != -1) {
			defaultEngineName = this.getString(R.string.default_engine_name)
					+ " (" + retval.labels.get(defaultEngineIndex) + ")";

			// add the "choose default" option
			retval.names.add(0, "");
			retval.labels.add(0, defaultEngineName);
		}
		return retval;
	}

	/**
	 * Returns false when tts is null, because result stays -1 and TextToSpeech.SUCCESS is 0.
	 */
	public final boolean setTtsEngine(String engine) {
		int result = -1;
		if (tts != null) {
			if (engine.equals("")) {
				engine = tts.getDefaultEngine();
			}
			result = tts.setEngineByPackageName(engine);
		}
		return result == TextToSpeech.SUCCESS;
	}

	private String getMapVersion() {
		// read map version file

		String dir = getSdCardPath() + (getSdCardPath().contains("org.cyvaro") ? ""
				: "/NearbyExplorerOnline");
		File mapVersionFile = new File(dir, "map_version");
		File mapVersionAlternativeFile = new File(getSdCardPath()
				+ "/navigenie_sdk/data/", "map_version");

		File selectedFile = null;
		if (mapVersionFile.isFile()) {
			selectedFile = mapVersionFile;
		} else if (mapVersionAlternativeFile.isFile()) {
			selectedFile = mapVersionAlternativeFile;
		}

		if (selectedFile != null) {
			byte[] buffer = new byte[256];

			try {
				FileInputStream stream = new FileInputStream(selectedFile);
				// Reads at most 256 bytes in one call, but the String is decoded from the whole
				// buffer with the platform default charset; trim() drops the unfilled zero bytes
				// because they are below U+0020. Example: a 5-byte file gives its 5 characters
				// followed by 251 NULs, and trimming leaves the 5 characters.
				stream.read(buffer, 0, 256);
				stream.close();
				String str = new String(buffer, 0, 256);
				return str.trim();
			} catch (Exception exception) {

			}
		}

		return "";
	}

	public final void resetPreferences() {
		// The SD card path is read before clear() and written back afterwards, so
		// initDefaultPreferences keeps it instead of recomputing it.
		String accessPath = this
				.getStringPref(this.getString(R.string.settings_key_sd_card_path));
		boolean betaExpired = this.getBooleanPref(this
				.getString(R.string.settings_key_beta_expired));

		Editor prefsEditor = prefs.edit();
		prefsEditor.clear();
		prefsEditor.putString(
				this.getString(R.string.settings_key_sd_card_path), accessPath);
		prefsEditor.putBoolean(
				this.getString(R.string.settings_key_beta_expired), betaExpired);
		prefsEditor.commit();

		// Empties the package's default preference file, named <package>_preferences.
		Editor ed = this
				.getApplicationContext()
				.getSharedPreferences(
						this.getApplicationContext().getApplicationInfo().packageName
								+ "_preferences", MODE_PRIVATE).edit();
		ed.clear();
		ed.commit();

		ed = this.getApplicationContext()
				.getSharedPreferences(PreferenceKeys.PREFS_NAME, MODE_PRIVATE).edit();
		ed.clear();
		ed.commit();

		// Both announce files are emptied, so that applyAnnounceDefaults writes every label again
		// with its default.
		ed = this.getApplicationContext()
				.getSharedPreferences(this.getAnnounceKeyPrefix() + "0",
						MODE_PRIVATE).edit();
		ed.clear();
		ed.commit();

		ed = this.getApplicationContext()
				.getSharedPreferences(this.getAnnounceKeyPrefix() + "1",
						MODE_PRIVATE).edit();
		ed.clear();
		ed.commit();

		ed = this.getApplicationContext()
				.getSharedPreferences("activity.NearbyActivity", MODE_PRIVATE)
				.edit();
		ed.clear();
		ed.commit();

		// Writes all defaults back into the now-empty files, the announce files included.
		initDefaultPreferences();
	}

	private String getAnnounceKeyPrefix() {
		return getApplicationContext().getApplicationInfo().packageName
				+ "_map_announce_";
	}

	public final String getAnnounceKey(float distance) {
		String prefix = getAnnounceKeyPrefix();
		// Distances below the threshold select announce file 0 and all others file 1; for example
		// 5000 gives prefix + "0" and 9000 gives prefix + "1".
		return distance < 8046.720000032187 ? prefix + "0"
				: prefix + "1";
	}

	/**
	 * Only keys that are missing are written, so stored choices survive. Keys are the localized
	 * label strings, not the ids, so the strings of another device language are new keys and
	 * receive their defaults.
	 */
	private void applyAnnounceDefaults(Integer[] defaults, SharedPreferences prefs) {
		HashMap labels = announceLabels;
		HashSet defaultsSet = new HashSet();
		defaultsSet.addAll(Arrays.asList(defaults));

		SharedPreferences.Editor editor = prefs.edit();
		Iterator<Integer> i = labels.keySet().iterator();
		while (i.hasNext()) {
			// Unboxes the Integer key; defaultsSet.contains(label) boxes it again, so it still
			// matches by equality.
			int label = i.next();
			String prefsKey = (String) labels.get(label);
			if (!prefs.contains(prefsKey)) {
				editor.putBoolean(prefsKey, defaultsSet.contains(label));
			}
		}
		editor.commit();
	}

	// Label stuff

	public final HashMap getLabelNames() {
		return labelNames;
	}

	/**
	 * Example: two utterances queued with id "a" report start twice, leaving a count of 2;
	 * utteranceFinished then lowers it to 1 and removes the entry on the second finish.
	 */
	final void utteranceStarted(String utteranceId) {

		if (!utteranceCounts.containsKey(utteranceId)) {
			utteranceCounts.put(utteranceId, 1);
		} else {
			Integer val = (Integer) utteranceCounts.get(utteranceId);
			val = val + 1;
			utteranceCounts.put(utteranceId, val);
		}

		// Callbacks must not add or remove listeners while being notified, as the ArrayList
		// iterator would throw ConcurrentModificationException.
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			StringCallback cb = (StringCallback) i.next();
			cb.onUtteranceStarted(utteranceId);
		}
	}

	final void utteranceFinished(String utteranceId) {

		// A finish for an id with no entry, as after stopSpeech cleared the map, leaves the counts
		// unchanged but still notifies listeners.
		if (utteranceCounts.containsKey(utteranceId)) {
			Integer val = (Integer) utteranceCounts.get(utteranceId);
			val = val - 1;
			if (val != 0) {
				utteranceCounts.put(utteranceId, val);
			} else {
				utteranceCounts.remove(utteranceId);
			}
		}

		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			StringCallback cb = (StringCallback) i.next();
			cb.onUtteranceFinished(utteranceId);
		}

		// Focus is released only after the listeners have run and no utterance remains pending.
		if (utteranceCounts.isEmpty() && audioFocusHeld) {
			audioManager.abandonAudioFocus(null);
			audioFocusHeld = false;
		}
	}

	final void utteranceStopped(String utteranceId) {
		// A stop is counted exactly like a finish.
		utteranceFinished(utteranceId);
	}

	public final boolean isSpeaking() {
		// Reports false before initialisation succeeds instead of touching tts.
		if (!ttsReady)
			return false;
		return tts.isSpeaking();
	}

	/**
	 * @return the transitManager
	 */
	public final TransitDatabase getTransitManager() {
		return transitManager;
	}

}
