/*
 * Runs the country search screen against the StubServer geocoder. Each test starts the server,
 * opens the screen as the map view would, with MapActivity as the screen to go to, and then
 * answers the name prompt. enter types into the prompt and waits for the background search to
 * clear its task; wentTo checks that the screen moved on to the map and returns the location it
 * passed.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.dialog.GenericPromptDialog;
import org.cyvaro.nearbyonline.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** Country search against the stand-in geocoder: none, one, several, cancel, server down. */
@RunWith(RobolectricTestRunner.class)
public class CountrySearchActivityTest {
	private AVIGenieApplication app;
	private StubServer server;
	private CountrySearchActivity search;

	@Before
	public void setUp() throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		server = StubServer.start();
		// The places address has to point at the server before the search runs, since GeoSearch
		// reads it on each request.
		TestSupport.useStubServer(server);
		// Opened as the map view opens it: the map is the screen to go to.
		Intent intent = new Intent(app, CountrySearchActivity.class);
		intent.putExtra(app.getString(R.string.key_iac_goto_class), MapActivity.class.getName());
		search = Robolectric.buildActivity(CountrySearchActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		// The server-down test stops the server itself and clears the field.
		if (server != null)
			server.stop();
	}

	/** Types a name into the prompt, confirms, and waits for the search to end. */
	private void enter(String name) {
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof GenericPromptDialog);
		assertTrue(prompt.isShowing());
		((EditText) prompt.findViewById(R.id.generic_prompt_edit)).setText(name);
		prompt.findViewById(R.id.ok_button).performClick();
		// The search has ended once the activity's task is null, whether it ended in a dialog or
		// in starting the map.
		TestSupport.waitFor(() -> search.task == null);
	}

	private SuperLoc wentTo() {
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(search.isFinishing());
		return next.getParcelableExtra(app.getString(R.string.key_iac_goto_location));
	}

	@Test
	public void noneThenPromptAgainThenOneGoesThere() {
		enter("Atlantis");
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.country_search_no_results), shadowOf(none).getMessage().toString());
		// Confirming the no-results message brings the prompt back, which the next enter asserts.
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The server still finds the name typed in lower case.
		enter("switzerland");
		SuperLoc to = wentTo();
		assertEquals(46.8182, to.getLatitude(), 1e-9);
		assertEquals(8.2275, to.getLongitude(), 1e-9);
	}

	@Test
	public void severalArePickedFromAList() {
		enter("Georgia");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Two matches open a pick list instead of going straight to the map; item 1 is the state.
		assertEquals(2, shadowOf(list).getItems().length);
		assertEquals("Georgia, United States", shadowOf(list).getItems()[1].toString());
		shadowOf(list).clickOnItem(1);
		assertEquals(32.1656, wentTo().getLatitude(), 1e-9);
	}

	@Test
	public void cancelCloses() {
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void serverDownCountsAsNothingFound() {
		// With no server GeoSearch returns null, and the screen reports that just like an empty
		// result.
		server.stop();
		server = null;
		enter("Switzerland");
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.country_search_no_results), shadowOf(none).getMessage().toString());
	}
}
