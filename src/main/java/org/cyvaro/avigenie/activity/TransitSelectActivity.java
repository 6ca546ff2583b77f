/*
 * Chooses the transit metroplex for a review location, then opens TransitStopsActivity. On each
 * resume it asks TransitDatabase for nearby metroplexes and branches on the answer. Null shows the
 * system-list dialog and an empty list the not-available dialog. A single entry, or the saved
 * default among several, is loaded directly. Two or more with no default show a progress dialog
 * while TransitSelectLoader runs. A load reporting UNAVAILABLE shows the maps-required dialog, and
 * any other status opens the stops screen. The context menu stores the default in shared
 * preferences under defaultMetroplex.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.transit.MetroplexEntry;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.nearbyonline.R;

public class TransitSelectActivity extends ListActivity
{
	// Master state
	private final int stateDefault = 0;
	private final int stateOk      = 1;
	private final int statePremature = 2;
	private final int stateUnavailable = 3;
	
    // Manager access
    private TransitDatabase transitManager;
    
    // The transit metroplex list. If null, the first download step is implied.
    ArrayList transitSystems;

    /**
     * Filename of the preferred metroplex, or null when none is saved. It is read only in
     * onCreate, so a default saved later from the context menu is not seen until the activity is
     * created again.
     */
    private String defaultSystemName;
    
    // The current location
    private Location reviewLocation;
    
    // Loading thread for metroplexes
    private Thread metroplexLoader;

    // Shared Application
    private AVIGenieApplication app = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The cast requires AVIGenieApplication to be the application class; any other class
        // throws here.
        app = (AVIGenieApplication) this.getApplication();
        
        // Find the transit manager
        transitManager = app.getTransitManager();
        
        // Mode 0 is private mode; the same settings file and key are written in
        // onContextItemSelected.
        defaultSystemName = this.getSharedPreferences(app.getSettingsName(), 0).getString("defaultMetroplex", null);
        
        // Catch context menu
        this.registerForContextMenu(this.getListView());
    }

    /**
     * The whole selection runs again on every resume, for example after a dialog or a child
     * activity. The automatic paths call finish, so only the list and dialog paths come back here.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
 
        // Get the intent
        Intent intent = this.getIntent();
       
        // Obtain the review location
        if (intent != null)
        {
            // Read on every resume. It stays null when the extra is absent.
            reviewLocation = intent.getParcelableExtra(this.getString(R.string.key_iac_review_location));
        } 

        // Find the list of nearby metroplexes
        transitSystems = transitManager.findNearbyMetroplexes(reviewLocation);
        
        // Null means the system list still has to be downloaded
        if (transitSystems == null)
        {
            // Dialog 1 is the transit-system-list alert built in onCreateDialog.
            showDialog(1);
        }
        
        // An empty list means no transit choices
        else if (transitSystems.size() == 0)
        {
            // Dialog 3 is the alert built from the transit_maps_not_available text.
            showDialog(3);
        }
        
        // A single-entry list means we skip right to the stop selection activity
        else if (transitSystems.size() == 1)
        {
            MetroplexEntry md = (MetroplexEntry)transitSystems.get(0);
            
            // loadMetroplex loads the entry and returns a status. Only UNAVAILABLE stops the
            // hand-off; every other status continues to the stops screen.
            switch (transitManager.loadMetroplex(md))
            {
            case UNAVAILABLE:
                showDialog(2);
                break;
            default:
               
                Intent startIntent = new Intent(this, TransitStopsActivity.class);
                startIntent.putExtra(this.getString(R.string.key_iac_review_location), reviewLocation);
                startActivity(startIntent);
                // Finishing removes this chooser from the back stack, so Back from the stops
                // screen does not return here.
                finish();
                break;
            }
        }
        
        // For list of two or more, check for default metrofplex state
        else
        {
            // If we have a default name to match...
            if (defaultSystemName != null)
            {
                // ... loop through found metroplexes
                for (Iterator it = this.transitSystems.iterator(); it.hasNext();)
                {
                    // The saved filename must equal the entry's filename exactly. Only the first
                    // match is used, because the method returns after handling it.
                    MetroplexEntry md = (MetroplexEntry) it.next();
                    
                    // Exact match
                    if (md.filename.contentEquals(defaultSystemName))
                    {
                        // Same hand-off as the single-entry case, including finish.
                        switch (transitManager.loadMetroplex(md))
                        {
                        case UNAVAILABLE:
                            showDialog(2);
                            break;
                        default:
                           
                            Intent startIntent = new Intent(this, TransitStopsActivity.class);
                            startIntent.putExtra(this.getString(R.string.key_iac_review_location), reviewLocation);
                            startActivity(startIntent);
                            finish();
                            break;
                        }
                        
                        // Stop the search
                        return;
                    }
                }
            }

            // At this point, no default was found & we need to prompt the user for their choice
            showDialog(0);
            // Dialog 0, shown just before, is the indeterminate progress dialog. The thread is
            // kept in a field so onDestroy can interrupt it.
            metroplexLoader = new TransitSelectLoader(this);
            metroplexLoader.start();
        }
    }

    /**
     * Managed dialogs: Android calls this once per id on the first showDialog and reuses that
     * instance for later calls with the same id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        
        switch (id)
        {
        case 0:
                       
            // Create a progress dialog
            ProgressDialog pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setTitle(this.getString(R.string.waiting_results));
            
            dlg = pd;            
            break;
            
        case 1:
            AlertDialog.Builder tldb = new AlertDialog.Builder (this);
            tldb.setTitle(this.getString(R.string.dlg_title_transit_system_list));
            tldb.setMessage(this.getString(R.string.downloading_transit_systems));
            // Each alert has its own cancel listener for Back and its own OK listener. The three
            // alerts differ only in text and in these listener classes.
            tldb.setOnCancelListener(new TransitSelectCancelListener(this));
            tldb.setPositiveButton(this.getString(R.string.dlg_button_ok), new TransitSelectClickListener(this));

            dlg = tldb.create();
            break;
            
        case 2:
            AlertDialog.Builder tmdb = new AlertDialog.Builder (this);
            tmdb.setTitle(this.getString(R.string.dlg_title_transit_maps_required));
            tmdb.setMessage(this.getString(R.string.downloading_transit_maps));
            tmdb.setOnCancelListener(new TransitSelectPromptCancelListener(this));
            tmdb.setPositiveButton(this.getString(R.string.dlg_button_ok), new TransitSelectPromptClickListener(this));
            
            dlg = tmdb.create();
            break;
            
        case 3:
            AlertDialog.Builder trdb = new AlertDialog.Builder (this);
            trdb.setTitle(this.getString(R.string.dlg_title_transit_maps_required));
            trdb.setMessage(this.getString(R.string.transit_maps_not_available));
            trdb.setOnCancelListener(new TransitSelectDialogCancelListener(this));
            trdb.setPositiveButton(this.getString(R.string.dlg_button_ok), new TransitSelectDialogClickListener(this));
            
            dlg = trdb.create();
            break;
        default:
            // Create a dummy dialog
            dlg = new ProgressDialog(this);
        }
        
        return dlg;
    }

    /**
     * A manual pick does not call finish, so Back from the stops screen returns to this list.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);
 
        // position indexes transitSystems directly, so the list must show the entries in that same
        // order.
        MetroplexEntry md = (MetroplexEntry)this.transitSystems.get(position);

        // Handle states accordingly
        switch (transitManager.loadMetroplex(md))
        {
        case UNAVAILABLE:
            showDialog(2);
           
            break;
            
        default:
            Intent intent = new Intent(this, TransitStopsActivity.class);
            intent.putExtra(this.getString(R.string.key_iac_review_location), reviewLocation);
            startActivity(intent);
            break;
        }
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        this.getMenuInflater().inflate(R.menu.transit_systems_context_menu, menu);
    }
    
    /**
     * For the set-default item, saves the filename of the long-pressed metroplex as the default,
     * then handles the row as if it had been tapped.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        boolean result = false;
        
        // Result necessary for dialog box
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
       
        // Take action
        switch (item.getItemId())
        {
        
        case R.id.transit_systems_setdefault:
            // Set default transit system
            
            SharedPreferences.Editor editor;
            editor = this.getSharedPreferences(app.getSettingsName(), 0).edit();
            
            // info.position is the long-pressed row, the same index onListItemClick uses for
            // transitSystems.
            editor.putString("defaultMetroplex", 
                    ((MetroplexEntry)this.transitSystems.get(info.position)).filename);

            // Write
            editor.commit();
            
            // Reflect the same action as the user clicking on the item
            onListItemClick(this.getListView(), info.targetView, info.position, info.id);

            // True marks the item as handled, so the menu does not pass it on.
            result = true;
            break;
        
        default:
            // Punt errors up the chain
            result = super.onContextItemSelected(item);
        }
        
        return result;
    }
    
    
    @Override
    protected void onDestroy() 
    {
        if (metroplexLoader != null)
        {
            // interrupt only asks the loader thread to stop; it does not wait for the thread to
            // end.
            metroplexLoader.interrupt();
        }
        
        super.onDestroy();
    }
}
