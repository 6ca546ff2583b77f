/*
 * Lists the saved landmarks held in a FavoritesStore, sorted by distance from the current location
 * when one is known, and handles renaming them, moving them to the current location, entering new
 * ones by coordinates, publishing to or deleting from Google Places, and backing up and restoring
 * the store's database file. The store is opened in onResume and closed in onPause, and each list
 * refresh reads it again. Rename and coordinate prompts both report back through onPromptConfirmed
 * and onPromptCancelled, which tell them apart by request code. Between opening a dialog and its
 * answer, the landmark involved is kept in renameTarget or moveTarget. The static helpers take the
 * activity explicitly and put the background task they start into its task field.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.dialog.DialogListener;
import org.cyvaro.avigenie.dialog.GenericPromptDialog;
import org.cyvaro.avigenie.dialog.LatLonDialog;
import org.cyvaro.avigenie.poi.DistanceComparator;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.LandmarkType;
import org.cyvaro.avigenie.util.GeoUtils;
import org.cyvaro.avigenie.util.NavUtils;
import org.cyvaro.nearbyonline.R;

/**
 * Display of saved locations (favorites)
 */
public class FavoritesActivity
	extends AbstractLandmarksActivityHelper
	implements DialogListener {

    /** Id of the move favorite dialog */
    final int moveDialogId = 10;

    /** Delay in milliseconds */
    private final int delayMillis = 3000;

    /** Request code of the rename dialog */
    private final int renameRequest = 0;

    /** Request code of the location entry dialog */
    private final int locationRequest = 1;

    /** The landmark being renamed */
    Landmark renameTarget = null;

	/** The landmark to move to the current location */
    Landmark moveTarget = null;

    /** The landmark database storage */
    FavoritesStore store;

    /** {@inheritDoc} */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites);
        setTitle(R.string.title_favorites);
        // Only the store object is built here. It is opened in onResume, which pairs with the
        // close in onPause.
        store = new FavoritesStore(this);
    }

    /** {@inheritDoc} */
	@Override
    protected void onResume() {
        super.onResume();

		// Reopen the store
        store.open();
        // The store must be open before this call, because showFavorites counts and queries it.
        showFavorites(store);
    }

	/** {@inheritDoc} */
	@Override
    protected Dialog onCreateDialog(final int id) {
        // The superclass builds any dialog it knows. Only when it returns null is moveDialogId
        // handled here, and any other id returns null.
        Dialog dialog = super.onCreateDialog(id);
        if(dialog == null) {
            switch (id) {
            case moveDialogId:
                AlertDialog.Builder moveBuilder = new AlertDialog.Builder(this);
                moveBuilder.setTitle(getString(R.string.dlg_title_move_favorite));
                moveBuilder.setMessage(getString(R.string.dlg_msg_move_favorite));
                moveBuilder.setPositiveButton(getString(R.string.dlg_button_yes), new FavoritesMoveConfirmListener(this));
                moveBuilder.setNegativeButton(getString(R.string.dlg_button_no), new FavoritesCancelListener(this));
                dialog = moveBuilder.create();
                break;
            default:
                break;
            }
        }
        return dialog;
    }

	/**
	 * Display favorites
	 *
	 * @param store
	 */
	public final void showFavorites(FavoritesStore store) {
		// Checking the count first means an empty store shows a single message entry rather than
		// an empty list.
		int count = store.count();
		if(count > 0) {
			ArrayList<Landmark>elems = new ArrayList<Landmark>();
			Cursor cursor = store.query();
			if (cursor.moveToFirst()) {
				do {
					// Each row's _id is loaded again through store.get, so the list holds full
					// Landmark objects at the cost of one lookup per row.
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
		        	elems.add(store.get(id));
		        } while (cursor.moveToNext());
			}
			// The cursor is closed before the location is read or any sorting is done.
			cursor.close();
			Location location = getLocation();
			// With no location, landmarks keep the cursor's order. With a location, each gets its
			// distance set and the list is sorted by it.
			if(location != null) {
				GeoUtils.setDistances(location, elems);
				Collections.sort(elems, DistanceComparator.BY_DISTANCE);
			}
			showLandmarks(elems);
		} else {
			showLandmarks(createMessageList(getString(R.string.favorite_no_results)));
		}
	}

	/** {@inheritDoc} */
    @Override
	public final void onLandmarkSelected(final Landmark landmark) {
		// Nothing starts while another task is busy, and entries of type EMPTY are ignored.
		if(!isBusy() && landmark.getType() != LandmarkType.EMPTY) {
			task = new FavoriteOptionsTask(this);
	        ((FavoriteOptionsTask)task).execute(new Landmark[]{landmark});
		}
	}

	/**
	 * Ask for a new name of a favorite
	 *
	 * @param activity
	 * @param landmark the favorite to rename
	 */
	static void showRenameDialog(FavoritesActivity activity, Landmark landmark) {
		GenericPromptDialog dialogHelper = new GenericPromptDialog(activity, activity);
		dialogHelper.setTitle(activity.getString(R.string.title_rename_favorite));
		dialogHelper.setPromptText(activity.getString(R.string.prompt_rename_favorite));
		dialogHelper.setInputText(landmark.getName());
		dialogHelper.setRequestCode(activity.renameRequest);
		// The target is recorded before the dialog shows, so that onPromptConfirmed knows which
		// landmark to rename.
		activity.renameTarget = landmark;
		dialogHelper.show();
	}

	/**
	 * Publish a landmark to Google Places
	 *
	 * @param activity
	 * @param landmark
	 * @param type the place type code
	 */
	static void publishToGooglePlaces(FavoritesActivity activity, Landmark landmark, String type) {
		// The request bundles the landmark and place type code into a single argument for the
		// publish task.
		FavoritePublishRequest request = new FavoritePublishRequest(activity);
		request.place = landmark;
		request.type = type;
		activity.task = new PublishToGooglePlacesTask(activity);
		((PublishToGooglePlacesTask)activity.task).execute(new FavoritePublishRequest[]{request});
	}

	/**
	 * Delete a place from Google Places
	 *
	 * @param activity
	 * @param reference the place's reference
	 */
	static void deleteFromGooglePlaces(FavoritesActivity activity, String reference) {
		activity.task = new DeleteFromGooglePlacesTask(activity);
		((DeleteFromGooglePlacesTask)activity.task).execute(new String[]{reference});
	}

	/**
	 * Dialog callback
	 *
	 * @param dialogHelper
	 */
	@Override
	public final void onPromptConfirmed(final GenericPromptDialog dialogHelper) {
		// Both prompts use this activity as their listener, so the request code set when each
		// dialog was built picks the branch.
		switch(dialogHelper.getRequestCode()) {
		case renameRequest:
			final String newName = dialogHelper.getInputText();
			// An empty name leaves the favorite unchanged, but renameTarget is still cleared
			// below.
			if(newName.length() > 0) {
				store.rename(renameTarget.getId(), newName);
				showFavorites(store);
			}
			renameTarget = null;
			break;
		case locationRequest:
			// The cast holds because, in this class, only a LatLonDialog is given locationRequest.
			final Location location = ((LatLonDialog)dialogHelper).getLocation();
			final String name = dialogHelper.getInputText();
			NavUtils.saveFavorite(
					new SuperLoc(location),
					name.length() == 0 ? NavUtils.describeLocation(location) : name,
					null);
			showFavorites(store);
			break;
		}
		// The dialog is dismissed for every request code, including unmatched ones.
		dialogHelper.dismiss();
	}

	/**
	 * Dialog callback
	 *
	 * @param dialogHelper
	 */
	@Override
	public final void onPromptCancelled(final GenericPromptDialog dialogHelper) {
		switch(dialogHelper.getRequestCode()) {
		case renameRequest:
			// Only the rename prompt keeps pending state, so only its cancellation needs clearing.
			renameTarget = null;
			break;
		}
		dialogHelper.dismiss();
	}

	/** {@inheritDoc} */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.favorites_menu, menu);
		return true;
	}

	/** {@inheritDoc} */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.save_favorites);
        // Backup is disabled while the store is empty. The count is taken each time the menu is
        // prepared.
        item.setEnabled(store.count() > 0);
        return result;
    }

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
		String title;
		String message;
	    switch (item.getItemId()) {
	    case R.id.enter_favorite:
	    	LatLonDialog dialogHelper = new LatLonDialog(this, this);
            dialogHelper.setRequestCode(locationRequest);
            dialogHelper.show();
	    	break;
	    case R.id.save_favorites : // Backup db
	    	try {
		        // The store is closed before the copy, so the database file is not open through
		        // the store while its bytes are copied.
		        store.close();
				File to = new File(Environment.getExternalStorageDirectory().getPath(), "neo_landmarks");
		    	File from = app.getDatabasePath("landmarks").getAbsoluteFile();
		    	// Any earlier backup file is deleted before the new copy is written.
		    	to.delete();
		        // Try-with-resources closes both streams even if a read or write throws. The loop
		        // copies in 1024-byte chunks until read returns no more bytes.
		        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
		            byte[] buf = new byte[1024];
		            int len;
		            while ((len = in.read(buf)) > 0){
		                out.write(buf, 0, len);
		            }
		            out.flush();
		        }
		        // The store is reopened only after the copy finishes, so the activity keeps a
		        // usable store.
		        store.open();
		        title = getString(R.string.dlg_title_save_favorites);
		        message = String.format(getString(R.string.dlg_prompt_save_favorites), to);
				AppHelper.showMessage(this, title, message, null);
	    	} catch(Exception e) {
	    		// The store is reopened on failure as well, and the exception text is shown to the
	    		// user as the error message.
	    		store.open();
	    		Log.i("Favorites", "exception=" + e);
		        title = getString(R.string.er_error);
		        message = e.toString();
		        AppHelper.showMessage(this, title, message, null);
	    	}
	    	break;
	    case R.id.restore_favorites:
	    	try { // Restore db
		        store.close();
		    	// Restore copies in the opposite direction and overwrites the live database file
		    	// with the backup.
		    	File from = new File(Environment.getExternalStorageDirectory().getPath(), "neo_landmarks");
		    	File to = app.getDatabasePath("landmarks").getAbsoluteFile();
		        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
		            byte[] buf = new byte[1024];
		            int len;
		            while ((len = in.read(buf)) > 0){
		                out.write(buf, 0, len);
		            }
		            out.flush();
		        }
		        store.open();
		        // The list is rebuilt from the restored data.
		        showFavorites(store);
		        title = getString(R.string.dlg_title_restore_favorites);
		        message = String.format(getString(R.string.dlg_prompt_save_favorites,from));
		        AppHelper.showMessage(this, title, message, null);
	    	} catch(Exception e) {
	    		store.open();
	    		showFavorites(store);
	    		Log.i("Favorites", "exception=" + e);
		        title = getString(R.string.er_error);
		        message = e.toString();
		        AppHelper.showMessage(this, title, message, null);
	    	}
	    	break;
	    case R.id.settings:
	    	result = super.onOptionsItemSelected(item);
	    	break;
	    }
	    // Items not matched by any case still report true.
	    return result;
	}

    /** {@inheritDoc} */
	@Override
    protected void onPause() {
    	// The store is closed before the superclass pause, and onResume reopens it.
    	store.close();
		super.onPause();
    }

	/**
	 * Move the pending favorite to the current location
	 *
	 * @param activity
	 */
	static void moveToCurrentLocation(FavoritesActivity activity) {
		// moveTarget holds the favorite picked for moving. If there is no current location, the
		// target is dropped without any change.
		Landmark landmark = activity.moveTarget;
		if(landmark != null) {
			Location location = activity.getLocation();
			if(location != null) {
				landmark.setLatitude(location.getLatitude());
				landmark.setLongitude(location.getLongitude());
				// The new coordinates are written under the same id. The refresh that follows
				// re-sorts the list by distance.
				activity.store.update(landmark.getId(), landmark);
				activity.showFavorites(activity.store);
			}
			activity.moveTarget = null;
		}
	}
}
