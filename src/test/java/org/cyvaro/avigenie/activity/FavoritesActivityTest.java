/*
 * Exercises the favorites screen and FavoritesStore against the StubServer places service. Helpers
 * save entries straight into the store, open the screen with a fixed review location, tap rows to
 * get the options dialog and pick options by code, an index into landmarks_onclick_list. The tests
 * then read back the rows, the latest dialog message and the stored entries to check sorting,
 * option sets, renaming, moving, deleting, publishing, reviews and photos, navigation intents,
 * manual entry, backup and restore. AsyncTasks run inline but still deliver their results through
 * the main looper, so an idle follows each action.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.poi.Favorite;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.LandmarkType;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.util.NavUtils;
import org.cyvaro.avigenie.web.PlacesClient;
import org.cyvaro.nearbyonline.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;

/** The favorites screen: list, options, editing, places service, menu; and the store's rules. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {
	/**
	 * The review location every opened screen is given; distances in the tests are measured from
	 * here.
	 */
	private static final double LAT = 47.3769, LON = 8.5417;
	private AVIGenieApplication app;
	private StubServer server;
	private FavoritesActivity screen;
	private ActivityController<FavoritesActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		server = StubServer.start();
		TestSupport.useStubServer(server);
		// the tasks run at once; their results still come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// The last screen is also destroyed, so nothing of it runs into the next test.
		server.stop();
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private long save(Landmark l) {
		// Each helper opens and closes its own store, apart from the one the screen holds.
		FavoritesStore store = new FavoritesStore(app);
		store.open();
		long id = store.add(l);
		store.close();
		return id;
	}

	private FavoritesActivity open(Intent intent) {
		Location here = new Location("test");
		here.setLatitude(LAT);
		here.setLongitude(LON);
		// setClass keeps any extras the test already put on the intent, such as a goto class, and
		// the review location is added to them.
		intent.setClass(app, FavoritesActivity.class).putExtra(app.getString(R.string.key_iac_review_location), here);
		// Only one screen lives at a time; the previous one is torn down first.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(FavoritesActivity.class, intent).setup();
		screen = controller.get();
		return screen;
	}

	private List<String> rows() {
		ListAdapter adapter = screen.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i).toString());
		return rows;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row; returns the labels of the options dialog it opens. */
	private List<String> tap(int row) {
		ListView list = screen.getListView();
		// The view comes from the adapter so the click carries a real row view, unlike the null
		// view used on the message row.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
			items.add(item.toString());
		return items;
	}

	private List<String> labels(int... codes) {
		// Codes are indexes into landmarks_onclick_list, so labels(2) is the third label of that
		// array.
		String[] all = app.getResources().getStringArray(R.array.landmarks_onclick_list);
		List<String> l = new ArrayList<String>();
		for (int c : codes)
			l.add(all[c]);
		return l;
	}

	/** Chooses an option of the latest item dialog by its code. */
	private void choose(int code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		// The dialog shows only some of the options, so the position is found by label rather than
		// by code.
		shadowOf(dialog).clickOnItem(items.indexOf(labels(code).get(0)));
		idle();
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private List<Landmark> stored() {
		FavoritesStore store = new FavoritesStore(app);
		store.open();
		List<Landmark> all = new ArrayList<Landmark>();
		android.database.Cursor c = store.query();
		// Column 0 of the store's cursor is the entry id, which is used to load each entry.
		while (c.moveToNext())
			all.add(store.get(c.getLong(0)));
		c.close();
		store.close();
		return all;
	}

	private static Place place(String name, String reference, double lat, double lon) {
		Place p = new Place(name, lat, lon);
		p.setReference(reference);
		return p;
	}

	@Test
	public void listsNearestFirstOrOneMessageRow() {
		open(new Intent());
		// An empty store shows one message row instead of an empty list.
		assertEquals(Arrays.asList(app.getString(R.string.favorite_no_results)), rows());
		ListView list = screen.getListView();
		list.performItemClick(null, 0, 0);
		idle();
		// Tapping the message row must neither start work nor open options.
		assertFalse(screen.isBusy());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		save(new Favorite(null, "Far", null, LAT + 0.01, LON, 5));
		save(new Favorite(null, "Near", null, LAT + 0.001, LON, 5));
		save(place("Mid", null, LAT, LON - 0.005));
		open(new Intent());
		// From the review location Near is about 111 m north, Mid about 380 m west and Far about
		// 1.1 km north.
		assertEquals(Arrays.asList("Near", "Mid", "Far"), rows());
		// without a review location: nearest first from the current fix
		Location fix = new Location("gps");
		fix.setLatitude(LAT);
		fix.setLongitude(LON - 0.005);
		// This position sits on Mid; with no review location the list is sorted from it, Near then
		// being about 390 m away and Far about 1.2 km.
		app.getLocator().setLocation(fix);
		screen.setIntent(new Intent());
		// Pause and resume rebuild the list under the new intent.
		controller.pause().resume();
		assertEquals(Arrays.asList("Mid", "Near", "Far"), rows());
	}

	@Test
	public void optionsDependOnPlaceDetailsAndNetwork() {
		save(new Favorite(null, "Home", "Bahnhofstrasse 10", LAT, LON, 5));
		save(place("Central Cafe", "ref-p1", 47.3771, 8.5419));
		open(new Intent());
		// The favorite with an address offers 9; the place with a reference offers 6, 8 and 10
		// instead.
		assertEquals(labels(3, 4, 5, 7, 1, 11, 2, 9), tap(0));
		assertEquals(labels(3, 4, 5, 7, 6, 8, 1, 11, 2, 10), tap(1));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no network the favorite loses options 3 and 4.
		assertEquals(labels(5, 7, 1, 11, 2, 9), tap(0));
		// no answer to the details request either: only the offline options, no crash
		server.stop();
		// For the place, the failed details request drops 6 and 8 as well as 3, 4 and 10, and the
		// screen is not left busy.
		assertEquals(labels(5, 7, 1, 11, 2), tap(1));
		assertFalse(screen.isBusy());
	}

	@Test
	public void renameDeleteAndMove() {
		// Home lies nearer the review location than Work, so it is row 0.
		save(new Favorite(null, "Home", null, LAT + 0.01, LON + 0.01, 5));
		save(new Favorite(null, "Work", null, LAT + 0.02, LON, 5));
		open(new Intent());
		tap(0);
		choose(1);
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.generic_prompt_edit)).setText("Sweet home");
		prompt.findViewById(R.id.ok_button).performClick();
		// The new name shows at once and the row order stays.
		assertEquals(Arrays.asList("Sweet home", "Work"), rows());

		tap(0);
		choose(11);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dlg_msg_move_favorite), shadowOf(confirm).getMessage().toString());
		// Confirming the move puts the entry at the review location and keeps its name.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Landmark moved = stored().get(0);
		assertEquals(LAT, moved.getLatitude(), 1e-9);
		assertEquals(LON, moved.getLongitude(), 1e-9);
		assertEquals("Sweet home", moved.getName());

		// Work is deleted first, then Home, leaving only the message row.
		tap(1);
		choose(2);
		tap(0);
		choose(2);
		assertEquals(Arrays.asList(app.getString(R.string.favorite_no_results)), rows());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void publishReplacesFavoriteWithPublishedPlace() {
		save(new Favorite(null, "Corner Kiosk", "Bahnhofstrasse 10", 47.3775, 8.5420, 8));
		open(new Intent());
		tap(0);
		// Option 9 asks for a place type before publishing.
		choose(9);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> names = Arrays.asList(shadowOf(types).getItems());
		shadowOf(types).clickOnItem(names.indexOf("Cafe"));
		idle();
		assertEquals(app.getString(R.string.succeeded), message());
		List<Landmark> now = stored();
		assertEquals(1, now.size());
		assertEquals(LandmarkType.POI, now.get(0).getType());
		assertEquals("Corner Kiosk", now.get(0).getName());
		// After a successful publish the favorite is replaced by a POI carrying the reference the
		// server assigned.
		assertEquals("ref-added1", ((Place) now.get(0)).getReference());
		assertEquals(Arrays.asList("Corner Kiosk"), rows());
		assertFalse(screen.isBusy());

		// the service down: failed, the favorite stays
		save(new Favorite(null, "Bench", null, 47.3780, 8.5420, 8));
		// Bench was saved directly in the store, so the list is refreshed to show it.
		screen.showFavorites(screen.store);
		server.stop();
		tap(rows().indexOf("Bench"));
		choose(9);
		// Any type will do; with the server gone the publish fails.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(app.getString(R.string.failed), message());
		// The failed publish keeps Bench as a favorite next to the kiosk.
		assertEquals(2, stored().size());
	}

	@Test
	public void deleteFromPlacesReportsTheOutcome() {
		save(place("Station Pharmacy", "ref-p2", 47.3776, 8.5405));
		save(place("City Museum", "ref-p3", 47.3750, 8.5430));
		open(new Intent());
		tap(rows().indexOf("Station Pharmacy"));
		// Option 10 sends the delete request and reports that it was sent.
		choose(10);
		assertEquals(app.getString(R.string.request_sent), message());
		// the museum is gone from the service by the time the request is sent: refused
		tap(rows().indexOf("City Museum"));
		// Deleting the museum directly first means the screen's own request is then refused and
		// shown as failed.
		assertTrue(PlacesClient.delete("ref-p3"));
		choose(10);
		assertEquals(app.getString(R.string.failed), message());
	}

	@Test
	public void reviewsAndPhotosComeFromTheDetails() {
		save(place("Central Cafe", "ref-p1", 47.3771, 8.5419));
		open(new Intent());
		tap(0);
		choose(6);
		// Reviews appear as "author: text", the form getDetails builds them in.
		assertTrue(message(), message().contains("Anna: Good coffee."));
		assertTrue(message(), message().contains("Ben: Quiet in the morning."));
		tap(0);
		choose(8);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The photo opens as a web address under the service base.
		assertEquals(server.baseUrl() + "photos/central-cafe-1.jpg", view.getDataString());
		// the service gone by the time the reviews are asked for
		tap(0);
		// The server stops after the tap, so the options still include reviews but fetching them
		// fails.
		server.stop();
		choose(6);
		assertEquals(app.getString(R.string.failed), message());
	}

	@Test
	public void goToWatchDestinationAndSearchAround() {
		save(new Favorite(null, "Home", null, 47.38, 8.55, 5));
		// The goto class decides which screen option 5 opens.
		open(new Intent().putExtra(app.getString(R.string.key_iac_goto_class), MapActivity.class.getName()));
		tap(0);
		choose(5);
		Intent go = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), go.getComponent().getClassName());
		SuperLoc there = go.getParcelableExtra(app.getString(R.string.key_iac_goto_location));
		assertEquals("Home", there.getTag());
		assertEquals(47.38, there.getLatitude(), 1e-9);

		tap(0);
		choose(7);
		Intent watch = shadowOf(screen).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), watch.getComponent().getClassName());
		// Option 7 watches the favorite from the main screen, passed as the target location.
		assertEquals("Home", ((SuperLoc) watch.getParcelableExtra(app.getString(R.string.key_iac_target_location))).getTag());

		tap(0);
		choose(4);
		Intent destination = shadowOf(screen).getNextStartedActivity();
		// Option 4 sets the favorite as the destination.
		assertTrue(destination.hasExtra(app.getString(R.string.key_iac_destination_location)));

		tap(0);
		choose(3);
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapSearchActivity.class.getName(), search.getComponent().getClassName());
		Location around = search.getParcelableExtra(app.getString(R.string.key_iac_review_location));
		// Option 3 searches around the favorite, not around the review location.
		assertEquals(8.55, around.getLongitude(), 1e-9);
	}

	@Test
	public void enterFavoriteRefusesBadPositionAndNamesEmptyOnes() {
		open(new Intent());
		shadowOf(screen).clickMenuItem(R.id.enter_favorite);
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.generic_prompt_edit_2)).setText("somewhere");
		prompt.findViewById(R.id.ok_button).performClick();
		// Text that does not read as latitude and longitude is refused; the prompt stays open and
		// nothing is stored.
		assertEquals(app.getString(R.string.er_invalid_lat_lon), message());
		assertTrue(prompt.isShowing());
		assertTrue(stored().isEmpty());

		((EditText) prompt.findViewById(R.id.generic_prompt_edit_2)).setText("47.5, 8.6");
		prompt.findViewById(R.id.ok_button).performClick();
		Location at = new Location("");
		at.setLatitude(47.5);
		at.setLongitude(8.6);
		// With no name given, the row shows the position's description instead.
		assertEquals(Arrays.asList(NavUtils.describeLocation(at)), rows());
		assertEquals(47.5, stored().get(0).getLatitude(), 1e-9);
	}

	@Test
	public void backUpRestoreAndSettings() {
		save(new Favorite(null, "Home", null, LAT, LON, 5));
		open(new Intent());
		File backup = new File(Environment.getExternalStorageDirectory(), "neo_landmarks");
		// The backup goes to neo_landmarks on external storage, whose folder has to exist first.
		backup.getParentFile().mkdirs();
		shadowOf(screen).clickMenuItem(R.id.save_favorites);
		assertTrue(backup.length() > 0);
		assertTrue(message().contains(backup.getPath()));

		tap(0);
		choose(2);
		assertTrue(stored().isEmpty());
		// Restore brings the deleted entry back from the file.
		shadowOf(screen).clickMenuItem(R.id.restore_favorites);
		assertEquals(Arrays.asList("Home"), rows());

		backup.delete();
		shadowOf(screen).clickMenuItem(R.id.restore_favorites);
		// With the file gone, restore shows an error and keeps the list as it was.
		assertEquals(app.getString(R.string.er_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(Arrays.asList("Home"), rows());

		shadowOf(screen).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storeKeepsRecentDestinationsNamesAndPositions() {
		FavoritesStore store = new FavoritesStore(app);
		store.open();
		long home = store.add(new Favorite(null, "Home", "Bahnhofstrasse 10", 47.1, 8.1, 5));
		store.add(place("Central Cafe", "ref-p1", 47.2, 8.2));
		store.add(new Favorite(null, "Work", null, 47.3, 8.3, 5));
		List<String> recent = new ArrayList<String>();
		for (Object o : store.getRecentDestinations())
			recent.add(((SuperLoc) o).getTag() + "|" + ((SuperLoc) o).getLabel());
		// Recent destinations come newest first; the label holds the stored address, null when
		// there is none.
		assertEquals(Arrays.asList("Work|null", "Central Cafe|null", "Home|Bahnhofstrasse 10"), recent);

		String id = String.valueOf(home);
		store.rename(id, "Sweet home");
		// update moves the entry but keeps its name; the name of the place passed in is not used.
		store.update(id, new Place("ignored", 46.0, 7.0));
		Favorite f = (Favorite) store.get(home);
		assertEquals("Sweet home", f.getName());
		// Renaming keeps the original name, here the address.
		assertEquals("Bahnhofstrasse 10", f.getOriginalName());
		assertEquals(46.0, f.getLatitude(), 1e-9);
		assertEquals(7.0, f.getLongitude(), 1e-9);
		assertEquals(id, f.getId());

		store.remove(id);
		assertNull(store.get(home));
		// Removing one of three entries leaves two.
		assertEquals(2, store.count());
		store.close();
	}
}
