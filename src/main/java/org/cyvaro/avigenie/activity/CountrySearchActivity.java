package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

import org.cyvaro.avigenie.dialog.DialogListener;
import org.cyvaro.avigenie.dialog.GenericPromptDialog;
import org.cyvaro.avigenie.poi.GeoPoint;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.nearbyonline.R;

/**
 * Asks for a country or place name, looks it up, and sends the screen that opened it (the class in
 * key_iac_goto_class) to the place found; several matches are offered as a list.
 */
public class CountrySearchActivity extends AbstractLandmarksActivityHelper implements DialogListener {
	/** The matches shown by dialog 3 */
	ArrayList<GeoPoint> results = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.title_country_search));
		showDialog(2);
	}

	/** {@inheritDoc} */
	@Override
	public void onLandmarkSelected(Landmark landmark) {
		// The list stays empty: results are offered by dialog 3.
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			ProgressDialog pd = createProgressDialog();
			pd.setOnCancelListener(new CountrySearchCancelListener(this));
			return pd;
		case 1:
			AlertDialog none = new AlertDialog.Builder(this).setTitle(getString(R.string.title_country_search))
					.setMessage(getString(R.string.country_search_no_results))
					.setPositiveButton(getString(R.string.dlg_button_ok), null).create();
			none.setOnDismissListener(new CountrySearchDismissListener(this));
			return none;
		case 2:
			GenericPromptDialog prompt = new GenericPromptDialog(this, this);
			prompt.setTitle(getString(R.string.title_country_search));
			prompt.setPromptText(getString(R.string.prompt_country_search));
			prompt.setOnCancelListener(new CountrySearchFinishListener(this));
			return prompt;
		case 3:
			String[] names = new String[results.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = results.get(i).getName();
			return new AlertDialog.Builder(this).setTitle(getString(R.string.country_search_results))
					.setItems(names, new CountrySearchItemClickListener(this))
					.setOnCancelListener(new CountrySearchFinishListener(this)).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onPromptConfirmed(GenericPromptDialog dialog) {
		dialog.dismiss();
		task = new CountrySearchTask(this).execute(dialog.getInputText());
	}

	/** {@inheritDoc} */
	@Override
	public void onPromptCancelled(GenericPromptDialog dialog) {
		dialog.dismiss();
		finish();
	}

	/** The progress dialog was cancelled: the search stops and the name is asked again */
	void onSearchCancelled() {
		if (task != null)
			task.cancel(true);
		task = null;
		showDialog(2);
	}

	void showNoResults() {
		task = null;
		showDialog(1);
	}

	/** Sends the opening screen to the place and closes */
	void showResult(GeoPoint point) {
		task = null;
		Location at = point.getLocation();
		handleOption(OPTION_GO_TO, new Place(point.getName(), at.getLatitude(), at.getLongitude()));
		finish();
	}

	/** Offers several matches */
	void showResults(ArrayList<GeoPoint> points) {
		task = null;
		results = points;
		removeDialog(3);
		showDialog(3);
	}

	void selectResult(int which) {
		showResult(results.get(which));
	}
}
