/*
 * Shows the stops of one transit trip. onCreate reads the route and stop parcelables from the
 * intent extras and titles the screen from the route's short name and headsign. It then passes a
 * TransitTripLoader to the inherited startLoading. Tapping a row opens an action list built from a
 * string array, and TransitTripStopClickListener is told which row was tapped.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.avigenie.transit.TransitRouteTime;
import org.cyvaro.avigenie.transit.TransitStop;
import org.cyvaro.nearbyonline.R;

public class TransitTripActivity extends TransitListActivity 
{
    ArrayList stopTimes;

    AVIGenieApplication app;
    
    TransitDatabase transitManager;
    
    TransitRouteTime route;
    
    TransitStop stop;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        app = (AVIGenieApplication) this.getApplication();
        
        transitManager = app.getTransitManager();
        
        // Retrieve our query values
        Intent intent = this.getIntent();
        
        // getExtras must be non-null, so the activity has to be started with extras. A missing key
        // only leaves route or stop null.
        route = intent.getExtras().getParcelable(getString(R.string.nba_key_transit_route));
        stop  = intent.getExtras().getParcelable(this.getString(R.string.nba_key_transit_stop));
        
        // Without a route, the title is only the stops_on text followed by a space.
        String localTitle = getString(R.string.stops_on) + " ";

        // Append the route to the title
        if (route != null)
        {
            localTitle += route.routeShortName + " " + route.tripHeadsign;
        }
        
        setTitle(localTitle);
        
        // Show it and load up the thread
        startLoading(new TransitTripLoader(this));
    }

    @Override
    protected  void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // A new, unmanaged dialog is built for each tap; the listener keeps the tapped position to
        // act on the chosen action.
        adb.setItems(this.getResources().getStringArray(R.array.transit_trip_context_items), 
                new TransitTripStopClickListener(this, position));
            
        adb.create().show();
    }
}
