/*
 * Shows the departures of one route at one stop, both taken from the intent extras, and reloads
 * them through a new TransitSchedulesLoader whenever the shown day moves. Each load goes through
 * startLoading, which opens progress dialog 0 and starts the thread. The loader is handed this
 * activity, so the fields here are its input.
 */
package org.cyvaro.avigenie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.avigenie.transit.TransitRouteTime;
import org.cyvaro.avigenie.transit.TransitStop;
import org.cyvaro.nearbyonline.R;

/**
 * The departures of one route and headsign at a stop. The last two rows are "tomorrow" and
 * "yesterday", which move the shown day by one.
 */
public class TransitSchedulesActivity extends TransitListActivity
{
    /**
     * Days away from the first shown day: each tomorrow row adds one and each yesterday row takes
     * one, with no bound in either direction.
     */
    int dayOffset = 0;

    TransitDatabase transitManager;

    TransitStop currentStop;

    TransitRouteTime selectedRoute;

    ArrayList<Map<String,String>> schedules = new ArrayList<Map<String,String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        transitManager = ((AVIGenieApplication) this.getApplication()).getTransitManager();

        Intent intent = this.getIntent();
        currentStop = intent.getParcelableExtra(this.getString(R.string.nba_key_transit_stop));
        selectedRoute = intent.getParcelableExtra(this.getString(R.string.nba_key_transit_route));

        setTitle(currentStop.name);

        startLoading(new TransitSchedulesLoader(this));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // The two day rows are found by their place from the end of the list. With 12 rows, row 10
        // is tomorrow and row 11 is yesterday, and every other row does nothing.
        int count = l.getCount();

        // Tomorrow
        if (position == count - 2)
        {
            dayOffset++;
            startLoading(new TransitSchedulesLoader(this));
        }

        // Yesterday
        else if (position == count - 1)
        {
            dayOffset--;
            startLoading(new TransitSchedulesLoader(this));
        }
    }
}
