/*
 * Tests the map search screen against a StubServer started for each test, hooked up through
 * TestSupport.useStubServer and stopped in tearDown. open() starts the screen with the extras the
 * map passes and waits for the first list. Results arrive from a search thread, so open, click and
 * keywordSearch note the current adapter and call awaitResults, which polls until a different
 * non-null adapter is set and returns each row's toString. The tests follow the row order this
 * server produces: places first, then the wider and narrower radius rows last.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.nearbyonline.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** Map search against the stand-in places service: nearby, keyword, radius rows, actions, categories, errors. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchActivityTest {
	private AVIGenieApplication app;
	private StubServer server;
	private MapSearchActivity search;

	@Before
	public void setUp() throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		server = StubServer.start();
		TestSupport.useStubServer(server);
	}

	@After
	public void tearDown() {
		// serverDownShowsTheErrorAndTheMessageRow stops the server itself and sets the field to
		// null, so it is not stopped twice.
		if (server != null)
			server.stop();
	}

	/** Opens the screen as the map view does: review location and the map as the goto class. */
	private void open() {
		Location centre = new Location("test");
		centre.setLatitude(47.3769);
		centre.setLongitude(8.5417);
		Intent intent = new Intent(app, MapSearchActivity.class);
		intent.putExtra(app.getString(R.string.key_iac_review_location), centre);
		intent.putExtra(app.getString(R.string.key_iac_goto_class), MapActivity.class.getName());
		search = Robolectric.buildActivity(MapSearchActivity.class, intent).setup().get();
		// Passing null waits only for the first non-null adapter.
		awaitResults(null);
	}

	/** Waits for the search thread to replace the list shown before. */
	private List<String> awaitResults(ListAdapter before) {
		// An identity comparison: a new adapter object is needed, even one holding the same rows,
		// so an old list is never mistaken for the result.
		TestSupport.waitFor(() -> search.getListAdapter() != before && search.getListAdapter() != null);
		ListAdapter adapter = search.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i).toString());
		return rows;
	}

	private List<String> click(int row) {
		ListAdapter before = search.getListAdapter();
		shadowOf(search.getListView()).performItemClick(row);
		return awaitResults(before);
	}

	private List<String> keywordSearch(String text) {
		ListAdapter before = search.getListAdapter();
		search.searchText.setText(text);
		// Drives the same path as the keyboard's search key rather than a button.
		search.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return awaitResults(before);
	}

	@Test
	public void opensWithNearbyPlacesThenRadiusRowsWidenAndNarrow() {
		open();
		String wider = app.getString(R.string.increase_search_radius), narrower = app.getString(R.string.decrease_search_radius);
		List<String> rows = awaitResults(null);
		// Five places, then the wider and narrower rows, which this test expects as the last two.
		assertEquals(List.of("Central Cafe", "Station Pharmacy", "Lake Park", "Main Station", "City Museum", wider, narrower), rows);
		assertEquals(app.getString(R.string.mapsearch_list_title_places) + " " + search.radiusSetting.getRadiusText(), search.getTitle().toString());
		assertEquals(View.VISIBLE, search.searchPanel.getVisibility());

		// Widening gives six places, so the wider row moves to index 6 and Lake Bakery is the
		// sixth place; two narrowing clicks then leave two places plus the two radius rows, four
		// in all.
		rows = click(rows.size() - 2);
		assertEquals(6, rows.indexOf(wider));
		assertEquals("Lake Bakery", rows.get(5));
		rows = click(rows.size() - 1);
		rows = click(rows.size() - 1);
		assertEquals(List.of("Central Cafe", "Station Pharmacy", wider, narrower), rows);
	}

	@Test
	public void keywordSearchShowsNameAndAddressAndItsRadiusSteps() {
		open();
		// Padded upper-case text still matches; one place plus the two radius rows gives three.
		List<String> rows = keywordSearch("  CAFE ");
		assertEquals("Central Cafe, Bahnhofstrasse 12, Zurich", rows.get(0));
		assertEquals(3, rows.size());
		assertEquals(SearchMode.PLACESKW, search.searchMode);

		// Each click on the second-to-last row widens the keyword radius one step; three clicks
		// give keywordRadiusMode 3.
		for (int i = 0; i < 3; i++)
			rows = click(rows.size() - 2);
		assertEquals(3, search.keywordRadiusMode);
		assertEquals("Park Cafe, Parkweg 5, Zurich", rows.get(1));
		assertTrue(search.getTitle().toString().endsWith(search.radiusSetting.getKeywordRadiusText(3)));

		// Nothing by that name: only the two radius rows.
		assertEquals(2, keywordSearch("zzz").size());

		// The clear button empties the text; the next search is a nearby one again.
		search.findViewById(R.id.mapsearch_button_clear).performClick();
		assertEquals("", search.searchText.getText().toString());
		// Seven rows again: the five nearby places and the two radius rows.
		assertEquals(7, keywordSearch("").size());
		assertEquals(SearchMode.PLACES, search.searchMode);
	}

	@Test
	public void categoriesNarrowTheNearbySearch() {
		open();
		ListAdapter before = search.getListAdapter();
		search.findViewById(R.id.mapsearch_button_categories).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String[] types = app.getResources().getStringArray(R.array.google_places_types);
		// Positions are looked up by type name so the order of the resource array does not matter;
		// each item click toggles that type's check.
		int cafe = List.of(types).indexOf("cafe"), park = List.of(types).indexOf("park");
		shadowOf(dialog).clickOnItem(cafe);
		shadowOf(dialog).clickOnItem(park);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		List<String> rows = awaitResults(before);
		assertEquals(List.of("Central Cafe", "Lake Park"), rows.subList(0, 2));
		// Two places plus the two radius rows.
		assertEquals(4, rows.size());
	}

	@Test
	public void aPlaceOffersItsActionsAndEachActionWorks() {
		open();
		// Actions are picked by label through chooseAction, so the label index only names the
		// action, not its place in the dialog.
		String[] labels = app.getResources().getStringArray(R.array.landmarks_onclick_list);
		Landmark cafe = (Landmark) search.getListAdapter().getItem(0);

		// Go there: the opening screen goes to the place.
		Intent next = chooseAction(0, labels[5]);
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		SuperLoc to = next.getParcelableExtra(app.getString(R.string.key_iac_goto_location));
		assertEquals(cafe.getLatitude(), to.getLatitude(), 1e-9);
		// Search around here: a new map search at the place.
		next = chooseAction(2, labels[3]);
		assertEquals(MapSearchActivity.class.getName(), next.getComponent().getClassName());
		Location around = next.getParcelableExtra(app.getString(R.string.key_iac_review_location));
		// Row 2's place, as the server returns it, becomes the centre of the new search.
		assertEquals(47.3755, around.getLatitude(), 1e-9);
		// Watch target and destination: the main screen with the place.
		next = chooseAction(1, labels[7]);
		assertTrue(next.hasExtra(app.getString(R.string.key_iac_target_location)));
		next = chooseAction(1, labels[4]);
		assertTrue(next.hasExtra(app.getString(R.string.key_iac_destination_location)));
		// Save as favorite: the place is stored.
		FavoritesStore store = new FavoritesStore(app);
		store.open();
		int before = store.count();
		// Saving starts no screen, so the returned intent is null and the store grows by one.
		assertEquals(null, chooseAction(3, labels[0]));
		assertEquals(before + 1, store.count());
		store.close();

		// Cancelled actions: nothing selected, the next place gets its own dialog.
		shadowOf(search.getListView()).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, search.selectedLandmark);
	}

	/** Clicks a row, picks the action with this label; returns the screen it started. */
	private Intent chooseAction(int row, String label) {
		shadowOf(search.getListView()).performItemClick(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title is the clicked row's text, showing the actions belong to that place.
		assertEquals(search.getListAdapter().getItem(row).toString(), shadowOf(dialog).getTitle().toString());
		CharSequence[] items = shadowOf(dialog).getItems();
		int i = 0;
		// If no item carries the label, the index runs past the array and the test fails with an
		// exception.
		while (!items[i].toString().equals(label))
			i++;
		shadowOf(dialog).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
		// Each finished action leaves no landmark selected.
		assertEquals(null, search.selectedLandmark);
		return shadowOf(search).getNextStartedActivity();
	}

	@Test
	public void serverDownShowsTheErrorAndTheMessageRow() {
		// Stopped before open so the very first search fails; null keeps tearDown from stopping it
		// again.
		server.stop();
		server = null;
		open();
		List<String> rows = awaitResults(null);
		// The list holds only the no-results message row, without radius rows.
		assertEquals(List.of(app.getString(R.string.mapsearch_no_results)), rows);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.er_error), shadowOf(alert).getTitle().toString());
		// The message row does nothing when chosen.
		shadowOf(search.getListView()).performItemClick(0);
		assertEquals(null, search.selectedLandmark);
	}
}
