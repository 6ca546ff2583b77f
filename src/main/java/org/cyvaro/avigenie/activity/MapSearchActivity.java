package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.cyvaro.avigenie.RadiusSetting;
import org.cyvaro.avigenie.dialog.SelectionDialog;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.LandmarkType;
import org.cyvaro.avigenie.web.PlacesClient;
import org.cyvaro.nearbyonline.R;

/**
 * Searches the places service around the review location (or the current fix): nearby places
 * within the radius when the search text is empty, places by name otherwise. The last two rows
 * widen and narrow the radius; a place opens its actions.
 */
public class MapSearchActivity extends AbstractLandmarksActivityHelper {
	/** Option codes of landmarks_onclick_list offered for a found place (dialog 12) */
	static final int[] OPTION_CODES = { OPTION_SAVE_FAVORITE, OPTION_SEARCH_AROUND, OPTION_DESTINATION, OPTION_GO_TO, OPTION_WATCH };

	Landmark selectedLandmark = null;
	ArrayList landmarkChoices = null;
	/** Checked indexes of google_places_types, null or empty for all types */
	int[] selectedItems = null;
	EditText searchText = null;
	View searchPanel = null;
	SearchMode searchMode = SearchMode.PLACES;
	PlacesClient searchClient = null;
	RadiusSetting radiusSetting = null;
	int keywordRadiusMode = 0;
	String searchToken = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_search);
		searchClient = new PlacesClient();
		radiusSetting = app.createRadius(app.getRadiusSetting().getIndex());
		searchPanel = findViewById(R.id.mapsearch_panel);
		searchText = (EditText) findViewById(R.id.mapsearch_edittext_search);
		searchText.setOnEditorActionListener(new SearchEditorActionListener(this));
		findViewById(R.id.mapsearch_button_clear).setOnClickListener(new ClearSearchListener(this));
		findViewById(R.id.mapsearch_button_categories).setOnClickListener(new MapSearchClickListener(this));
		startSearch();
	}

	/** @return the location the search runs around */
	Location getSearchLocation() {
		return getLocation();
	}

	/** Runs the search of the current text, narrowed to the chosen categories */
	void startSearch() {
		showDialog(0);
		String query = searchText.getText().toString().trim();
		String types = null;
		String[] codes = getResources().getStringArray(R.array.google_places_types);
		for (int i = 0; selectedItems != null && i < selectedItems.length; i++)
			types = (types == null ? "" : types + "|") + codes[selectedItems[i]];
		searchClient.setTypes(types);
		// The keyword flag follows the query, as SearchThread's choice of search does: only keyword
		// results are PlaceDetails with an address.
		new SearchThread(this, query, query.length() > 0, new ArrayList()).start();
	}

	void showResults(ArrayList results) {
		showLandmarks(results);
	}

	void showAlert(String title, String message) {
		showMessage(title, message);
	}

	/** {@inheritDoc} */
	@Override
	public void onLandmarkSelected(Landmark landmark) {
		if (landmark.getType() == LandmarkType.EMPTY) {
			boolean wider = landmark.getName().equals(getString(R.string.increase_search_radius));
			if (!wider && !landmark.getName().equals(getString(R.string.decrease_search_radius)))
				return;
			if (searchMode == SearchMode.PLACESKW) {
				// The keyword radius is the radius moved by keywordRadiusMode steps, kept within the steps.
				int mode = keywordRadiusMode + (wider ? 1 : -1);
				int index = radiusSetting.getIndex() + mode;
				if (index >= 0 && index <= app.createMaxRadius().getIndex()) {
					keywordRadiusMode = mode;
					startSearch();
				}
			} else if (app.stepRadiusFor(wider, radiusSetting))
				startSearch();
		} else {
			selectedLandmark = landmark;
			showDialog(12);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return createProgressDialog();
		case 12:
			String[] labels = getResources().getStringArray(R.array.landmarks_onclick_list);
			String[] items = new String[OPTION_CODES.length];
			for (int i = 0; i < items.length; i++)
				items[i] = labels[OPTION_CODES[i]];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(selectedLandmark.getName());
			builder.setItems(items, new MapSearchOptionClickListener(this));
			builder.setOnCancelListener(new MapSearchDismissListener(this));
			return builder.create();
		case 13:
			return SelectionDialog.create(this, getString(R.string.mapsearch_categories),
					getResources().getStringArray(R.array.google_places_types_translated), selectedItems, new MapSearchSelectionListener(this));
		default:
			return super.onCreateDialog(id);
		}
	}

	/** The choice list (dialog 11) was cancelled */
	static void clearLandmarkChoices(MapSearchActivity activity) {
		activity.landmarkChoices = null;
	}

	/** An action of dialog 12 was chosen for the selected place */
	static void onOptionChosen(MapSearchActivity activity, int which) {
		activity.removeDialog(12);
		activity.handleOption(OPTION_CODES[which], activity.selectedLandmark);
		activity.selectedLandmark = null;
	}

	/** Dialog 12 was cancelled: it is rebuilt for the next place */
	static void onOptionsCancelled(MapSearchActivity activity) {
		activity.removeDialog(12);
		activity.selectedLandmark = null;
	}

	/** The categories button: opens the choice of place types (dialog 13) */
	static void showCategories(MapSearchActivity activity) {
		activity.removeDialog(13);
		activity.showDialog(13);
	}
}
