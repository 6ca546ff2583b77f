package org.cyvaro.avigenie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.avigenie.transit.TransitRouteTime;
import org.cyvaro.avigenie.transit.TransitStop;
import org.cyvaro.nearbyonline.R;

/**
 * The routes and headsigns at one stop, ordered by their next departure. A row opens the stops of
 * its trip. DPAD right and left move to the next and the previous stop of the selected row's trip;
 * the result then carries that stop's location, so the stops list reloads around it.
 */
public class TransitRoutesActivity extends TransitListActivity
{
    TransitDatabase transitManager;

    TransitStop stop;

    ArrayList routeTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        transitManager = ((AVIGenieApplication) this.getApplication()).getTransitManager();

        stop = this.getIntent().getParcelableExtra(this.getString(R.string.nba_key_transit_stop));

        loadStop();
    }

    private void loadStop()
    {
        setTitle(stop.name);
        startLoading(new TransitRoutesLoader(this));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent(this, TransitTripActivity.class);
        intent.putExtra(this.getString(R.string.nba_key_transit_route), (TransitRouteTime) routeTimes.get(position));
        intent.putExtra(this.getString(R.string.nba_key_transit_stop), stop);

        startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() != KeyEvent.ACTION_DOWN || routeTimes == null || routeTimes.isEmpty()
                || (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT))
        {
            return super.dispatchKeyEvent(event);
        }

        int position = Math.max(getSelectedItemPosition(), 0);
        TransitRouteTime route = (TransitRouteTime) routeTimes.get(position);

        TransitStop next;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            next = transitManager.getNextStopOnTrip(route.tripId, route.sequence);
        }
        else
        {
            next = transitManager.getPreviousStopOnTrip(route.tripId, route.sequence);
        }

        // At either end of the trip the stop stays as it is
        if (next != null)
        {
            stop = next;

            Intent result = new Intent();
            result.putExtra(this.getString(R.string.key_iac_review_location), stop.location);
            setResult(RESULT_OK, result);

            loadStop();
        }

        return true;
    }
}
