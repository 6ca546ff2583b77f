package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.nearbyonline.R;

/**
 * Space management.
 *
 * Has access to the global app object, needed to do global preference resets.
 */
public class ManageSpaceActivity extends Activity {

    /** The global app object */
    AVIGenieApplication app = null;

    /** Exit the process when stopped */
    boolean exitPending = false;

    /** Action to perform in case of a Yes confirmation */
    int pendingAction = -1;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AVIGenieApplication)getApplication();
        setContentView(R.layout.manage_space);
        View.OnClickListener listener;
        Button button;

        // Default preferences
        button = (Button)findViewById(R.id.default_settings_button);
        listener = new DefaultSettingsClickListener(this);
        button.setOnClickListener(listener);

        // Delete favorites
        button = (Button)findViewById(R.id.delete_favorites_button);
        listener = new DeleteFavoritesClickListener(this);
        button.setOnClickListener(listener);

        // Delete transit maps
         button = (Button)findViewById(R.id.delete_transit_maps_button);
         listener = new DeleteTransitMapsClickListener(this);
         button.setOnClickListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();
        if(exitPending)
        	System.exit(0);
    }

	/**
	 * Ask for a confirmation
	 *
	 * @param resId the resources id of the action
	 */
	final void showConfirm(final int resId) {
		pendingAction = resId;
    	final int msgId;
    	switch(resId) {
    	case R.id.default_settings_button : msgId = R.string.dlg_prompt_default_settings; break;
    	case R.id.delete_favorites_button : msgId = R.string.dlg_prompt_delete_favorites; break;
    	case R.id.delete_transit_maps_button : msgId = R.string.dlg_prompt_delete_transit_maps; break;
    	default : msgId = 0;
    	}
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.dlg_title_warning);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.dlg_button_ok, new ConfirmPositiveListener(this));
        builder.setNegativeButton(R.string.dlg_button_cancel, new ConfirmNegativeListener(this));
        builder.setOnCancelListener(new ManageSpaceCancelListener(this));
        builder.create().show();
	}

	/**
	 * Apply the pending action
	 */
    final void applyPendingAction() {
    	switch(pendingAction) {
    	case R.id.delete_transit_maps_button :
    		File mapDir = new File(app.getDataPath());
    		AppHelper.deleteFiles(mapDir, false);
    		break;
    	case R.id.delete_favorites_button :
    		// Delete all databases
    		for(String name : getApplicationContext().databaseList()) {
    			getApplicationContext().deleteDatabase(name);
    		}
    		break;
    	case R.id.default_settings_button :
    		app.resetPreferences();
    		break;
    	}
    	exitPending = true;
    }
}
