/*
 * Passes a view click to the disclaimer activity's accept method, using the activity instance
 * given at construction.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class DisclaimerAcceptListener implements android.view.View.OnClickListener {
	final DisclaimerActivity activity;
	
	DisclaimerAcceptListener(DisclaimerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.accept();
	}
}
