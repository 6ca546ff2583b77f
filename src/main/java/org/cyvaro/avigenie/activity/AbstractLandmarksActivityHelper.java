package org.cyvaro.avigenie.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.poi.PlaceHeader;
import org.cyvaro.avigenie.util.NavUtils;
import org.cyvaro.nearbyonline.R;

/**
 * Base of the screens that list landmarks (favorites, map search). Rows show the landmark's
 * text; a click goes to onLandmarkSelected. The option codes of handleOption index the
 * landmarks_onclick_list array.
 */
public abstract class AbstractLandmarksActivityHelper extends ListActivity {

	/** Option code: save the landmark as a favorite */
	static final int OPTION_SAVE_FAVORITE = 0;

	/** Option code: search places around the landmark */
	static final int OPTION_SEARCH_AROUND = 3;

	/** Option code: the landmark as the destination */
	static final int OPTION_DESTINATION = 4;

	/** Option code: go to the landmark (virtual location) */
	static final int OPTION_GO_TO = 5;

	/** Option code: the reviews of the place */
	static final int OPTION_REVIEWS = 6;

	/** Option code: the landmark as the watch target */
	static final int OPTION_WATCH = 7;

	/** Option code: the photos of the place */
	static final int OPTION_PHOTOS = 8;

	/** Provides access to application-wide functions */
	AVIGenieApplication app = null;

	/** The running background task, null when idle */
	AsyncTask task = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AVIGenieApplication) getApplication();
	}

	/**
	 * Called when a row of the list is chosen
	 *
	 * @param landmark the landmark of the row
	 */
	public abstract void onLandmarkSelected(Landmark landmark);

	/** {@inheritDoc} */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		onLandmarkSelected((Landmark) l.getItemAtPosition(position));
	}

	/**
	 * Is a background task running?
	 *
	 * @return true while a task runs
	 */
	public final boolean isBusy() {
		return task != null;
	}

	/**
	 * The location the list is reviewed from: the review location handed over by the caller,
	 * else the current fix
	 *
	 * @return the location or null
	 */
	public Location getLocation() {
		Location location = getIntent().getParcelableExtra(getString(R.string.key_iac_review_location));
		if (location == null) {
			location = app.getLocator().getLocation().getCurrent();
		}
		return location;
	}

	/**
	 * Show landmarks in the list
	 *
	 * @param landmarks
	 */
	public final void showLandmarks(ArrayList landmarks) {
		setListAdapter(new ArrayAdapter(this, R.layout.landmark_row, landmarks));
	}

	/**
	 * A list of one message row
	 *
	 * @param text the message
	 * @return the list
	 */
	public static ArrayList createMessageList(String text) {
		ArrayList list = new ArrayList();
		list.add(new PlaceHeader(text, ""));
		return list;
	}

	/**
	 * The progress dialog shown while a search runs
	 *
	 * @return the dialog
	 */
	final ProgressDialog createProgressDialog() {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setTitle(getString(R.string.waiting_results));
		return pd;
	}

	/**
	 * Show a message dialog
	 *
	 * @param title
	 * @param message
	 */
	public final void showMessage(String title, String message) {
		AppHelper.showMessage(this, title, message, null);
	}

	/**
	 * Is there a network connection?
	 *
	 * @return false when offline
	 */
	public final boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * Carry out an option of landmarks_onclick_list for a landmark
	 *
	 * @param code the option code
	 * @param landmark the landmark
	 */
	public void handleOption(int code, Landmark landmark) {
		Intent intent;
		switch (code) {
		case OPTION_SAVE_FAVORITE:
			NavUtils.saveFavoritePlace((Place) landmark);
			break;
		case OPTION_SEARCH_AROUND:
			intent = new Intent(this, MapSearchActivity.class);
			intent.putExtra(getString(R.string.key_iac_review_location), landmark.getLocation());
			if (getIntent().hasExtra(getString(R.string.key_iac_goto_class))) {
				intent.putExtra(getString(R.string.key_iac_goto_class), getIntent().getStringExtra(getString(R.string.key_iac_goto_class)));
			}
			startActivity(intent);
			break;
		case OPTION_DESTINATION:
		case OPTION_WATCH:
			// The main screen takes the landmark as its watch target or its destination.
			intent = new Intent(this, NearbyActivity.class);
			intent.putExtra(getString(code == OPTION_WATCH ? R.string.key_iac_target_location : R.string.key_iac_destination_location),
					new SuperLoc(landmark.getLocation(), landmark.getName()));
			startActivity(intent);
			break;
		case OPTION_GO_TO:
			intent = new Intent();
			String className = getIntent().getStringExtra(getString(R.string.key_iac_goto_class));
			intent.setClassName(this, className != null ? className : NearbyActivity.class.getName());
			intent.putExtra(getString(R.string.key_iac_goto_location), new SuperLoc(landmark.getLocation(), landmark.getName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case OPTION_REVIEWS:
		case OPTION_PHOTOS:
			if (!isBusy()) {
				task = new LandmarkDetailsTask(this, code);
				((LandmarkDetailsTask) task).execute(new String[]{((Place) landmark).getReference()});
			}
			break;
		default:
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
