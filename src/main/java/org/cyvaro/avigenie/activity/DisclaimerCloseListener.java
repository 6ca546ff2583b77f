/*
 * Closes the disclaimer activity on a view click by calling finish on the activity given at
 * construction.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class DisclaimerCloseListener implements android.view.View.OnClickListener {
	final DisclaimerActivity activity;
	
	DisclaimerCloseListener(DisclaimerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
