/*
 * Ignores dialog clicks: onClick has an empty body, and the stored activity reference is never
 * read in this class.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

// Does nothing on click for the dialog
final class TransitStopsNoOpClickListener implements DialogInterface.OnClickListener {
	final TransitStopsActivity activity;
	
	TransitStopsNoOpClickListener(TransitStopsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {}
}
