package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.RadiusSetting;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.nearbyonline.R;

/**
 * Pages of stops around the review location. The last two rows are paging controls: the
 * second-last widens the radius and the last narrows it. Every other row opens
 * TransitRoutesActivity.
 */
public class TransitStopsActivity extends ListActivity 
{
	TransitDatabase transitManager;
	ArrayList stops;
	
	private Thread stopsLoader;
	
    // Current search radius
    RadiusSetting radiusSetting = null;
    
	// The review location
    
    Location reviewLocation = null;
    
    // Various state constants
    private final int dialogLoading = 0;
    private final int dialogWarning = 2;
    
    // Flags any change here
    boolean dataChanged = false;

    // Set once the user has paged the radius; the loader then stops widening it
    boolean manualRadius = false;
    
    // Provides access to application-wide functions
    AVIGenieApplication app = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        app = (AVIGenieApplication) this.getApplication();
        
        transitManager = app.getTransitManager();
        
        // Initialize state
        radiusSetting = app.createRadius(6);
        
        // Warn if the transit map is not valid yet
        switch (transitManager.getStatus())
        {
        case PREMATURE:
            showDialog(dialogWarning);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Initialize from the intent
        Intent intent = getIntent();
        
       // The intent is cleared after use, so an ordinary resume does not reload. onActivityResult
       // installs a returned intent first, and the next resume reloads with that intent's
       // location.
       if (intent != null) {
            
            // The review location
            reviewLocation = intent.getParcelableExtra(getString(R.string.key_iac_review_location));

            // Clean up the intent
            setIntent(null);
            
            // Load the stops
            startLoading();
        }
   }
    

	@Override
	protected Dialog onCreateDialog(int id) 
	{
        Dialog dlg;
        
        switch (id)
        {
        case dialogLoading:
                       
            // Create a progress dialog
            ProgressDialog pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setTitle(this.getString(R.string.waiting_results));
            
            dlg = pd;            
            break;
            
        case dialogWarning:
            AlertDialog.Builder wdb = new AlertDialog.Builder(this);
                
            wdb.setTitle(this.getString(R.string.dlg_title_warning));
            // The dialog is built once and cached, so the start date is read the first time it is
            // shown.
            wdb.setMessage(String.format(this.getString(R.string.transit_map_becomes_valid), transitManager.getStartDate()));
            wdb.setPositiveButton(this.getString(R.string.dlg_button_ok), new TransitStopsNoOpClickListener(this));
            
            dlg = wdb.create();
            break;

        default:
            // Create a dummy dialog
            dlg = new ProgressDialog(this);
        }
        
        return dlg;
	}
	
	private void startLoading()
    {
        // Each call replaces stopsLoader with a new thread. Only the latest one is interrupted in
        // onDestroy.
        showDialog(dialogLoading);

        // Load up the thread
        stopsLoader = new TransitStopsLoader(this);
        stopsLoader.start();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
        super.onListItemClick(l, v, position, id);
        
        // Example: with 12 rows, position 10 pages outward, 11 pages inward, and 0 to 9 are stops
        // that index stops directly. The paging rows must stay last.
        int lastPosition = l.getCount();
        
        // Second-last
        if (position == lastPosition - 2)
        {
            if (loadNextPage())
            {
                startLoading();
            }
            
            return;
        }
        
        // Last element
        else if (position == --lastPosition)
        {
            if (loadPreviousPage())
            {
                startLoading();
            }

            return;
        }

        else
        {
            Intent intent = new Intent (this, TransitRoutesActivity.class);

    	    intent.putExtra(this.getString(R.string.nba_key_transit_stop), (Parcelable)stops.get(position));
    	    intent.putExtra(this.getString(R.string.key_iac_review_location), reviewLocation);
    	    
    	    this.startActivityForResult(intent, 0);
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a non-null result replaces the intent. onResume then reloads with its review
        // location.
        if (data != null)
        {
            setIntent(data);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean loadNextPage()
    {
        boolean result;

        // Try to move the radius out
        result = app.stepRadiusFor(true, radiusSetting);
        manualRadius |= result;
        
        // The radius could not be moved
        if (!result)
        {
            AppHelper.signalUpperLimit();
        }
        
        return result;
    }
    
    private boolean loadPreviousPage()
    {
        boolean result;

        // Try to move the radius in
        result = app.stepRadiusFor(false, radiusSetting);
        manualRadius |= result;
        
        // The radius could not be moved
        if (!result)
        {
            AppHelper.signalLowerLimit();
        }
        
        return result;
    }
    
    

    /**
     * Every DPAD left or right key-down is consumed, even when the radius cannot move. Key-ups and
     * other keys go to the default dispatch.
     */
    @Override
    /*
     * Catch left and right DPAD action. Left shows the closer identifiers, and right shows the farther ones.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result;
        
        if (event.getAction() != KeyEvent.ACTION_DOWN)
        {
            result = super.dispatchKeyEvent(event);
        }
        else {
            boolean loadResult = false;
            
            switch (event.getKeyCode())
            {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                loadResult = loadPreviousPage();
                break;
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
               loadResult = loadNextPage();
               break;
               
            default:
                // Our action not needed!
                return super.dispatchKeyEvent(event);
            }
            
            // Common functionality
            if (loadResult)
            {
                startLoading();
            }
            
            result = true;
        }
        
        return result;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.transit_stops, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
        case R.id.transitstops_cleardefault:
            SharedPreferences.Editor editor;
            editor = this.getSharedPreferences(app.getSettingsName(), 0).edit();
            
            // Clear the default transit system
            editor.remove("defaultMetroplex");

            // Write
            editor.commit();

            break;
        }
        
        return super.onOptionsItemSelected(item);
    }


    
    
    /**
     * Takes the locator's current fix as the review location when there is one.
     */
    void refreshLocation()
    {
        Location current = app.getLocator().getLocation().getCurrent();
        if (current != null)
        {
            reviewLocation = current;
        }
    }

    @Override
    protected void onDestroy() 
    {
        if (stopsLoader != null)
        {
            stopsLoader.interrupt();
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        // Back from this screen closes the shared transit manager before leaving.
        transitManager.close();
       
        super.onBackPressed();
    }
}
