package org.cyvaro.avigenie.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.cyvaro.avigenie.service.NearbyController;

final class MapServiceConnection implements ServiceConnection 
{
	final MapActivity mapActivity;

	MapServiceConnection(MapActivity activity) 
	{
		mapActivity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) 
	{
    	// The binder must be a NearbyController. The activity is registered and the map state copied
    	// before the map is marked visible and taken out of background mode.
    	mapActivity.display = (NearbyController)service;
    	mapActivity.display.registerListener(mapActivity);

    	mapActivity.keepCentered = mapActivity.display.getMapState();
    	mapActivity.display.setMapVisible(true);
    	mapActivity.display.resume();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) 
	{
		// Cleared so callers can test display for null once the connection drops.
		mapActivity.display = null;
		
	}
}
