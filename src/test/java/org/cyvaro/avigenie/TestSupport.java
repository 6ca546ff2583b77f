package org.cyvaro.avigenie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cyvaro.avigenie.activity.DisclaimerActivity;
import org.cyvaro.avigenie.activity.NearbyActivity;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.nearbyonline.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.StubServer;

/** Shared test steps: the app as the launcher starts it, fixes as the GPS gives them. */
public final class TestSupport {
	private static long fixTime = System.currentTimeMillis();
	private static Location lastFix;

	private TestSupport() {
	}

	public static AVIGenieApplication app() {
		return (AVIGenieApplication) RuntimeEnvironment.getApplication();
	}

	/** Points the online addresses (places, geocoding, transit files) at the stand-in server. */
	public static void useStubServer(StubServer server) {
		AVIGenieApplication app = app();
		app.getPrefs().edit().putString(app.getString(R.string.settings_key_places_url), server.baseUrl())
				.putString(app.getString(R.string.settings_key_transit_url), server.baseUrl() + "transit/").commit();
	}

	/** Creates NearbyService and hands its binder to whoever binds to it, as the system would. */
	public static NearbyController provideService() {
		NearbyService service = Robolectric.buildService(NearbyService.class).create().get();
		NearbyController binder = (NearbyController) service.onBind(new Intent());
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), NearbyService.class), binder);
		return binder;
	}

	/** With the disclaimer accepted, starts the launcher and follows it to the main screen. */
	public static NearbyActivity launchMain() {
		acceptDisclaimer();
		provideService();
		speechReady();
		DisclaimerActivity launcher = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		return openMain(shadowOf(launcher).getNextStartedActivity());
	}

	public static NearbyActivity openMain(Intent intent) {
		NearbyActivity main = Robolectric.buildActivity(NearbyActivity.class, intent).setup().get();
		idle();
		return main;
	}

	public static void acceptDisclaimer() {
		app().setDisclaimerAccepted();
	}

	/** A GPS fix through the location manager; waits until the service has taken it. */
	public static void sendFix(NearbyController service, double lat, double lon) {
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		if (lastFix != null && lastFix.distanceTo(l) > 0) { // moving: bearing and speed, as a GPS gives them
			l.setBearing(lastFix.bearingTo(l) < 0 ? lastFix.bearingTo(l) + 360 : lastFix.bearingTo(l));
			l.setSpeed(lastFix.distanceTo(l) / 8);
		}
		lastFix = l;
		l.setTime(fixTime += 8000);
		// the location manager drops fixes closer than the requested interval (by elapsed realtime)
		ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		waitFor(() -> service.getLocation() != null && service.getLocation().getTime() == l.getTime());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, while background threads (lookups) finish. */
	public static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Taps a row of the main screen, as a user does to check or uncheck its announcement. */
	public static void tapRow(NearbyActivity main, int position) {
		main.getListView().performItemClick(null, position, position);
		idle();
	}

	/** The main screen's rows, "title: summary". */
	public static List<String> rows(NearbyActivity main) {
		List<String> rows = new ArrayList<String>();
		PreferenceScreen screen = main.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			rows.add(p.getTitle() + ": " + (p.getSummary() == null ? "" : p.getSummary()));
		}
		return rows;
	}

	/** The speech engine comes up, as the device's would once bound (Robolectric never calls onInit). */
	public static void speechReady() {
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/** Everything the app has spoken so far. */
	public static List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? new ArrayList<String>() : shadowOf(tts).getSpokenTextList();
	}
}
