/*
 * Drives the launcher as a user would. The first test checks that the disclaimer's close button
 * leaves without recording acceptance, that accepting opens the main screen with its 20 rows, and
 * that a later launch passes straight through. run starts the StubServer, points the app at it,
 * taps four rows to switch their announcements on, sends three GPS positions and prints the rows
 * and the speech that result.
 */
package org.cyvaro.avigenie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.cyvaro.avigenie.activity.DisclaimerActivity;
import org.cyvaro.avigenie.activity.NearbyActivity;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.nearbyonline.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * The start: the launcher shows the disclaimer until it is accepted, then the main screen.
 * run() is the README's start command: it also prints the rows and what was spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void disclaimerGatesTheMainScreen() {
		// Registered before any activity starts, so the bindService call of the main screen finds
		// the binder.
		TestSupport.provideService();
		DisclaimerActivity first = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		assertNull(shadowOf(first).getNextStartedActivity());
		first.findViewById(R.id.disclaimer_close_button).performClick();
		assertTrue(first.isFinishing());
		// Closing does not set the accepted flag, so the next launch shows the disclaimer again.
		assertFalse(TestSupport.app().getBooleanPref(TestSupport.app().getString(R.string.settings_key_disclaimer_accepted)));

		DisclaimerActivity launcher = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		launcher.findViewById(R.id.disclaimer_accept_button).performClick();
		assertTrue(launcher.isFinishing());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), next.getComponent().getClassName());
		NearbyActivity main = TestSupport.openMain(next);
		// The main screen has 20 preference rows, and the show/hide row counts all 19 items as
		// shown by default.
		assertEquals(20, main.getPreferenceScreen().getPreferenceCount());
		assertEquals("19 " + main.getString(R.string.out_of) + " 19",
				main.getPreferenceScreen().findPreference(main.getString(R.string.loc_key_show_hide)).getSummary());

		DisclaimerActivity again = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		// With the flag stored, the launcher finishes at once and forwards to the main screen.
		assertTrue(again.isFinishing());
		assertEquals(NearbyActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** Start the stand-in server, launch, accept, walk a few fixes; print the rows and the speech. */
	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		try {
			AVIGenieApplication app = TestSupport.app();
			TestSupport.useStubServer(server);
			app.getPrefs().edit().putString(app.getString(R.string.settings_key_rg_provider), "1").commit();
			NearbyController service = TestSupport.provideService();
			TestSupport.speechReady();
			DisclaimerActivity launcher = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
			launcher.findViewById(R.id.disclaimer_accept_button).performClick();
			NearbyActivity main = TestSupport.openMain(shadowOf(launcher).getNextStartedActivity());
			for (int row : new int[] { 4, 8, 10, 11 }) // city, street, nearby place and its distance
				TestSupport.tapRow(main, row);
			// Three positions about 12 m apart, heading north-north-west; sendFix derives bearing
			// and speed from each step.
			double[][] walk = { { 47.37690, 8.54170 }, { 47.37700, 8.54165 }, { 47.37710, 8.54160 } };
			for (double[] p : walk)
				TestSupport.sendFix(service, p[0], p[1]);
			// Rows read "title: summary"; a row longer than the street-name title plus ": " means
			// the street lookup has filled in its summary.
			TestSupport.waitFor(() -> TestSupport.rows(main).get(8).length() > app.getString(R.string.loc_key_streetname).length() + 2);
			System.out.println("== Main screen");
			for (String row : TestSupport.rows(main))
				System.out.println(row);
			System.out.println("== Spoken");
			for (String s : TestSupport.spoken())
				System.out.println(s);
			// The run only passes if something was spoken.
			assertFalse(TestSupport.spoken().isEmpty());
		} finally {
			// Stopped in finally so that a failing step does not leave the server running.
			server.stop();
		}
	}
}
