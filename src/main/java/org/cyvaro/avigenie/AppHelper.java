package org.cyvaro.avigenie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.nearbyonline.R;

/**
 * Static helpers shared by the whole app: the application context, sounds and vibration, simple
 * dialogs, file deletion, name formatting and distance text. AVIGenieApplication.onCreate hands over
 * the application (setApplication) and the vibrator (setVibrator).
 */
public final class AppHelper {
	/** Units codes returned by getUnits. */
	public static final int UNITS_YARDS = 0;
	public static final int UNITS_FEET = 1;
	public static final int UNITS_METRIC = 2;

	private static AVIGenieApplication app = null;
	private static Resources resources = null;
	private static Vibrator vibrator = null;

	private static String namePrefix = "";
	private static String titlePrefix = "";

	private static HashMap<String, String> instructionMap = null;
	private static HashMap<String, String> streetMap = null;

	// The groups of AddressParser's distanceStreetPattern: 1 = house number ("" when there is
	// none), 2 = street up to the first comma.
	private static final Pattern PLACE_NAME_PATTERN = Pattern
			.compile("^((?:[0-9]+(?:\\.[0-9])?[a-zA-Z]?(?=\\s))?)\\s*([^,]+)");

	private AppHelper() {
	}

	/// Setup

	public static void setApplication(AVIGenieApplication application) {
		app = application;
		resources = application.getResources();
	}

	/** Builds the instruction and street tables. */
	public static void init() {
		if (app != null)
			resources = app.getResources();
		instructionMap = new HashMap<String, String>();
		instructionMap.put("Proceed", "Proceed");
		instructionMap.put("Proceed_left", "Turn left");
		instructionMap.put("Proceed_right", "Turn right");
		instructionMap.put("Proceed_slight_left", "Bear left");
		instructionMap.put("Proceed_slight_right", "Bear right");
		instructionMap.put("Proceed_sharp_left", "Turn sharp left");
		instructionMap.put("Proceed_sharp_right", "Turn sharp right");
		instructionMap.put("Proceed_straight", "Continue straight");
		instructionMap.put("Proceed_uturn", "Make a U-turn");

		streetMap = new HashMap<String, String>();
		String[] abbreviations = { "Ave", "Avenue", "Blvd", "Boulevard", "Ct", "Court", "Dr", "Drive",
				"Hwy", "Highway", "Ln", "Lane", "Pkwy", "Parkway", "Pl", "Place", "Rd", "Road", "Sq",
				"Square", "St", "Street", "Ter", "Terrace", "N", "North", "S", "South", "E", "East",
				"W", "West" };
		for (int i = 0; i < abbreviations.length; i += 2)
			streetMap.put(abbreviations[i], abbreviations[i + 1]);
	}

	/** Uses res (an activity's resources) for the strings from now on. */
	public static void init(Resources res) {
		if (instructionMap == null)
			init();
		resources = res;
	}

	public static void setVibrator(Vibrator v) {
		vibrator = v;
	}

	public static Context getAppContext() {
		return app;
	}

	public static Resources getResources() {
		return resources != null ? resources : app.getResources();
	}

	/// Sound and haptics

	public static void vibrate(long ms) {
		if (vibrator != null)
			vibrator.vibrate(ms);
	}

	/** A short tone. */
	public static void beep() {
		playSamples(ToneGenerator.generate(880.0f, 0.1f, -12.0f));
	}

	/** Plays a raw sound resource once and releases the player when it completes. */
	public static void playRaw(Context context, int rawId) {
		MediaPlayer player = MediaPlayer.create(context, rawId);
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	/**
	 * Plays 16-bit mono samples at ToneGenerator.SAMPLE_RATE. The samples are queued in a
	 * streaming track whose buffer holds them all, and the track is released once the last sample
	 * has played.
	 */
	public static void playSamples(short[] samples) {
		if (samples == null || samples.length == 0)
			return;
		int minBuffer = AudioTrack.getMinBufferSize(ToneGenerator.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(
				new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
				new AudioFormat.Builder().setSampleRate(ToneGenerator.SAMPLE_RATE)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
				Math.max(minBuffer, samples.length * 2), AudioTrack.MODE_STREAM,
				android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
		track.setNotificationMarkerPosition(samples.length);
		track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			public void onMarkerReached(AudioTrack t) {
				t.release();
			}

			public void onPeriodicNotification(AudioTrack t) {
			}
		});
		track.write(samples, 0, samples.length);
		track.play();
	}

	/** The earcon for a step past the upper end of a range: a rising sweep. */
	public static void signalUpperLimit() {
		NearbyService.playSweep(true);
	}

	/** The earcon for a step past the lower end of a range: a falling sweep. */
	public static void signalLowerLimit() {
		NearbyService.playSweep(false);
	}

	/// UI

	/** Shows an alert with a title, a message and an OK button (listener may be null). */
	public static AlertDialog showMessage(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(context.getString(R.string.dlg_button_ok), listener).create();
		dialog.show();
		return dialog;
	}

	public static AlertDialog showAlert(Context context, int titleId, int messageId,
			DialogInterface.OnClickListener listener) {
		return showMessage(context, context.getString(titleId), context.getString(messageId), listener);
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * True when offline map data is installed: the map_version file beside the data source
	 * (app.getDataSourcePath()) exists.
	 */
	public static boolean isMapViewAvailable() {
		File dataSource = new File(app.getDataSourcePath());
		return new File(dataSource.getParentFile(), "map_version").isFile();
	}

	/// Files

	/** Deletes everything under dir, and dir itself when deleteSelf is set. */
	public static void deleteFiles(File dir, boolean deleteSelf) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteFiles(child, true);
				else
					child.delete();
			}
		}
		if (deleteSelf)
			dir.delete();
	}

	/// Names

	public static Locale getLocale() {
		Resources res = getResources();
		if (res != null && !res.getConfiguration().getLocales().isEmpty())
			return res.getConfiguration().getLocales().get(0);
		return Locale.getDefault();
	}

	/**
	 * Makes a name from a data feed readable: null gives "", an all-capitals name is turned into
	 * title case in the given locale ("MAIN ST" → "Main St"); other names are returned as they are.
	 */
	public static String localize(Locale locale, String s) {
		if (s == null)
			return "";
		if (!s.equals(s.toUpperCase(locale)) || s.equals(s.toLowerCase(locale)))
			return s;
		String lower = s.toLowerCase(locale);
		StringBuilder sb = new StringBuilder(s.length());
		boolean startOfWord = true;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (Character.isWhitespace(c)) {
				startOfWord = true;
				sb.append(c);
			} else if (startOfWord) {
				sb.append(lower.substring(i, i + 1).toUpperCase(locale));
				startOfWord = false;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A place or street name ready to speak: trimmed, null gives "". */
	public static String formatPlaceName(String s) {
		return s == null ? "" : s.trim();
	}

	/** Puts a non-empty prefix and a space in front of the name. */
	public static String applyPrefix(String prefix, String name) {
		if (name == null)
			name = "";
		if (prefix == null || prefix.length() == 0)
			return name;
		return prefix + " " + name;
	}

	/** The prefix spoken before street and place names ("" = none). */
	public static String getNamePrefix() {
		return namePrefix;
	}

	/** The prefix spoken before the city name ("" = none). */
	public static String getTitlePrefix() {
		return titlePrefix;
	}

	/** Splits a place description: group 1 the house number (or null), group 2 the street. */
	public static Pattern placeNamePattern() {
		return PLACE_NAME_PATTERN;
	}

	/** @return the value for key, or key itself when the map has none */
	public static String lookup(Map map, String key) {
		Object v = map == null ? null : map.get(key);
		return v != null ? v.toString() : key;
	}

	/** Instruction codes to spoken phrases. */
	public static Map getInstructionMap() {
		if (instructionMap == null)
			init();
		return instructionMap;
	}

	/** Street abbreviations to words. */
	public static Map getStreetMap() {
		if (streetMap == null)
			init();
		return streetMap;
	}

	/** The lookup key of a street name: trimmed, inner spaces collapsed, null gives "". */
	public static String normalizeStreet(String s) {
		if (s == null)
			return "";
		return s.trim().replaceAll("\\s+", " ");
	}

	/// Distances

	/** @return UNITS_METRIC, UNITS_FEET or UNITS_YARDS from the app's metric and feet settings */
	public static int getUnits() {
		if (app.getBooleanPref(app.getString(R.string.settings_key_metric)))
			return UNITS_METRIC;
		if (app.getBooleanPref(app.getString(R.string.settings_key_feet)))
			return UNITS_FEET;
		return UNITS_YARDS;
	}

	/**
	 * Spoken distance in the given units. Metric: whole metres below 1000, else kilometres with
	 * one decimal. Imperial: below a tenth of a mile whole yards or feet ("150 feet"), else miles
	 * with one decimal, a whole number shown without it ("0.3 miles", "2 miles", "1 mile").
	 */
	public static String formatDistance(int units, float metres) {
		if (units == UNITS_METRIC)
			return formatMetricDistance(Math.round(metres));
		Resources res = getResources();
		double miles = metres / 1609.344;
		if (miles < 0.1) {
			if (units == UNITS_FEET)
				return String.format(Locale.getDefault(), "%d %s", Math.round(metres / 0.3048),
						res.getString(R.string.feet));
			return String.format(Locale.getDefault(), "%d %s", Math.round(metres / 0.9144),
					res.getString(R.string.yards));
		}
		double tenths = Math.round(miles * 10.0) / 10.0;
		if (tenths == 1.0)
			return String.format(Locale.getDefault(), "1 %s", res.getString(R.string.mile));
		if (tenths == Math.rint(tenths))
			return String.format(Locale.getDefault(), "%d %s", (long) tenths, res.getString(R.string.miles));
		return String.format(Locale.getDefault(), "%.1f %s", tenths, res.getString(R.string.miles));
	}

	/** "N meters" below 1000 m, else kilometres with one decimal ("1.5 kilometers"). */
	public static String formatMetricDistance(int metres) {
		Resources res = getResources();
		if (metres < 1000)
			return String.format(Locale.getDefault(), "%d %s", metres,
					res.getString(metres == 1 ? R.string.meter : R.string.meters));
		return String.format(Locale.getDefault(), "%.1f %s", metres / 1000.0, res.getString(R.string.kilometers));
	}
}
