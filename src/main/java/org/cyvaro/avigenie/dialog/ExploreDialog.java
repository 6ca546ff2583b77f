package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.nearbyonline.R;

/**
 * Explore dialog: a list of points around the explore centre, a zoom level button and a go-there
 * button. The host fills the list and wires the buttons.
 */
public final class ExploreDialog extends Dialog {

	/**
	 * Constructor
	 *
	 * @param context context
	 */
	public ExploreDialog(final Context context) {
		super(context);
	}

	/** {@inheritDoc} */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explore);
	}

	/**
	 * Gets the list of points
	 *
	 * @return list view
	 */
	public final ListView getList() {
		return (ListView) findViewById(R.id.explore_list);
	}

	/**
	 * Shows the given labels in the list
	 *
	 * @param labels labels, one a row
	 */
	public final void setEntries(final ArrayList labels) {
		getList().setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, labels));
	}

	/**
	 * Selects a row
	 *
	 * @param index row index
	 */
	public final void setSelectedIndex(final int index) {
		getList().setSelection(index);
	}
}
