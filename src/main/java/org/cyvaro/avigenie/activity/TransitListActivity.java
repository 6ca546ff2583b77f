package org.cyvaro.avigenie.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;

import org.cyvaro.nearbyonline.R;

/**
 * A transit list filled by a loader thread behind progress dialog 0. Leaving the screen interrupts
 * the latest loader.
 */
abstract class TransitListActivity extends ListActivity 
{
    private Thread loader;
    
    void startLoading(Thread loader)
    {
        this.showDialog(0);
        
        this.loader = loader;
        loader.start();
    }
    
    /**
     * Every dialog id produces the same progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Create a progress dialog
        ProgressDialog pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setTitle(this.getString(R.string.waiting_results));
        
        return pd;
    }

    @Override
    protected void onDestroy() 
    {
        if (loader != null)
        {
            loader.interrupt();
        }
        
        super.onDestroy();
    }
}
