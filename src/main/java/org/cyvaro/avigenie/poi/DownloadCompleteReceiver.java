package org.cyvaro.avigenie.poi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DownloadCompleteReceiver extends BroadcastReceiver
{
	final NearbyTransitFinder owner;

	DownloadCompleteReceiver(NearbyTransitFinder owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Clearing lastQueryLocation lets the next call retry the metroplex lookup even within
		// nearbyRadiusMeters of a failed spot.
		if (action.equals("ACTION_TRANSIT_DOWNLOAD_COMPLETE"))
		{
			// invalidate previous query location so that it will
			// be searched for after a download is complete
			this.owner.lastQueryLocation = null;
		}
	}
}
