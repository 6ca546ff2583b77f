package org.cyvaro.avigenie.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.cyvaro.avigenie.service.ServiceBinder;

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
    	// The binder must be a ServiceBinder. The activity is registered and the map state copied
    	// before the map is marked visible and taken out of background mode.
    	mapActivity.service = (ServiceBinder)service;
    	mapActivity.service.setMapActivity(mapActivity);

    	mapActivity.mapState = mapActivity.service.getMapState();
    	mapActivity.service.setMapVisible(true);
    	mapActivity.service.setBackgroundMode(false);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) 
	{
		// Cleared so callers can test service for null once the connection drops.
		mapActivity.service = null;
		
	}
}
