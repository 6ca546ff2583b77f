package org.cyvaro.avigenie.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.MapViewCallback;
import org.cyvaro.avigenie.MapViewHelper;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.callback.StringCallback;
import org.cyvaro.avigenie.guidance.LocationSnapshot;
import org.cyvaro.avigenie.guidance.PlaceNames;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.avigenie.service.NearbyListener;
import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.nearbyonline.R;

/**
 * The map display.
 *
 * Volume keys step the radius of the map when the display is ready.
 */
public class MapActivity
	extends AbstractPositionListenerActivity
	implements StringCallback, MapViewCallback, NearbyListener {

	/** The service connection, retained to unbind */
	private ServiceConnection serviceConnection;

	/** Map view helper */
	private MapViewHelper mapHelper;

	/** Orientation */
	private int lastOrientation;

	/** Left of the view container on screen */
	private int containerX;

	/** Top of the view container on screen */
	private int containerY;

	/** The width of the view container */
	private int containerWidth;

	/** The height of the view container */
	private int containerHeight;

    /** The display manager */
    NearbyController display = null;

    /** True if the display is ready */
    private boolean ready = false;

    /** True if the display is in center mode */
    private boolean centerMode = false;

    /** The last announced station name, or empty string */
    private String lastStation = "";

    /** The last location snapshot if present */
    LocationSnapshot lastSnapshot = null;

    /** True to announce changes in station */
    boolean stationAnnounce = false;

    /** Passed to the display when pausing */
    boolean keepCentered;

    /** Pointers currently down */
    int pointerCount = 0;

    /** Max pointers seen during series */
    int maxPointers = 0;

    /** Min and max widths */
    double minWidth = 0; double maxWidth = 1000;

    /** GOTO location if present */
    Location gotoLocation = null;

    /** Last update time */
    long lastUpdateTime = 0;

    /** The last preferences */
    SharedPreferences prefs = null;

    /** Width key, to prevent interruption while changing it */
    final String widthKey = "MapWidth";

    /** Width is changing */
    boolean widthChanging = false;

    static void touchPointers() { }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapview);
        setTitle(R.string.title_map_view);
        mapHelper = new MapViewHelper(this);
        lastOrientation = getResources().getConfiguration().orientation;
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
    	mapHelper.release();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     *
     * Bind to the service.
     */
    @Override
    protected void onResume() {
        super.onResume();
		serviceConnection = new MapServiceConnection(this);
		bindService(new Intent(this, NearbyService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		app.addListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
		app.removeListener(this);
    	
    	if(display != null) {
    		display.detach();
    		display.unregisterListener(this);
    		display.setKeepCentered(keepCentered);
    	}

		unbindService(serviceConnection);
		serviceConnection = null;

		// Clear up map view control(s)
		LinearLayout container = (LinearLayout)findViewById(R.id.map_view_container);
		container.removeAllViews();

		super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onNewIntent(Intent intent) {
    	if(intent.hasExtra(getString(R.string.key_iac_goto_location))) {
    		SuperLoc superLoc = (SuperLoc)intent.getParcelableExtra(getString(R.string.key_iac_goto_location));
    		lastLocation = new Location(superLoc);
    		gotoLocation = lastLocation;
    	}
    }

    /**
     * Set map view menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mapview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Prepare map view menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Handle selected option from map view
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
                
        switch(item.getItemId()) {
        case R.id.settings:
        	openSettings();
        	break;
        case R.id.favorites:
        	openFavorites();
        	break;
        case R.id.map_search:
        	openSearch();
        	break;
        case R.id.country_search:
	    	openCountrySearch();
        	break;
        case R.id.announcement_settings:
			openAnnouncementSettings();
        	break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
	/**
	 * Dispatch the event.
	 * Motion over the map goes to the map helper first; if it does not
	 * handle it, the event is not dispatched further.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		boolean result;
		
		float x = event.getX();
		float y = event.getY();
		int action = event.getActionMasked();
		
		if(action == MotionEvent.ACTION_HOVER_EXIT || inContainer(x,y)) {
			result = mapHelper.handleGenericMotion(event);
			if(!result)
				return result;
		}
		
		result = super.dispatchGenericMotionEvent(event);
		
		return result;
	}

	/**
	 * Dispatch the event.
	 * A single pointer gesture over the map ending clears the overlay and the GOTO location.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
		
		float x = event.getX();
		float y = event.getY();
		if(!inContainer(x,y)) {
            result = super.dispatchTouchEvent(event);
		} else {
			int action = event.getActionMasked();
			switch(action) {
			case MotionEvent.ACTION_DOWN :
				pointerCount = 1; // No pointer_down event for 1st
				maxPointers = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN :
				if(pointerCount == event.getPointerCount()) {
					return result;
				}
				pointerCount = event.getPointerCount();
				maxPointers = Math.max(pointerCount, maxPointers);
				break;
			case MotionEvent.ACTION_POINTER_UP :
				pointerCount--; break;
			case MotionEvent.ACTION_UP :
				pointerCount = 0; result = true; break;
			case MotionEvent.ACTION_CANCEL :
				pointerCount = 0; event.setAction(MotionEvent.ACTION_UP); result = true; break;
			}
			boolean dispatched = super.dispatchTouchEvent(event);
			if(result && maxPointers == 1) {
				clearOverlay();
				gotoLocation = null;
			}
			result = dispatched;
		}
		return result;
	}

	/**
	 * A quantum update of data.
	 *
	 * @param map the place names by type
	 * @param time the time of the update
	 */
	@Override
	public final void onData(final LinkedHashMap map, final long time) {
		if(map.containsKey(8)) {
			PlaceNames names = (PlaceNames)map.get(8);
			if(names.speech.startsWith(getString(R.string.street_unknown)))
				names.speech = "";
		}

		if(display.describe(map).length() > 0) {
			if(time != lastUpdateTime) {
				if(!widthChanging)
					display.interruptSpeech();
				lastUpdateTime = time;
			}
			display.update(map);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return always false
	 */
	@Override
	public final boolean isReady() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public final void reset() { }

	/**
	 * Whether to load country specific data.
	 *
	 * @param foreground
	 * @return true if not in foreground and the window has focus
	 */
	@Override
	public final boolean canStart(final boolean foreground) {
		return !foreground? hasWindowFocus() : false;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isActive() {
		return hasWindowFocus();
	}

	/** {@inheritDoc} */
	@Override
	public final void setGeobeam(boolean continuous) {
    	ready = true;
		centerMode = continuous;
	}

	/** {@inheritDoc} */
	@Override
	public final void stop() {
    	ready = false;
		centerMode = false;
	}

	/** Volume keys change the area of interest */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    boolean result = true;
	    switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            if (event.getAction() == KeyEvent.ACTION_DOWN && ready && !centerMode) {
					display.interruptSpeech();
	            	stepWidth(true); return result;
	        	}
	        	result = super.dispatchKeyEvent(event);
	        	break;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            if (event.getAction() == KeyEvent.ACTION_DOWN && ready && !centerMode) {
					display.interruptSpeech();
	            	stepWidth(false); return result;
	            }
	            result = super.dispatchKeyEvent(event);
	            break;
	        default:
	        	result = super.dispatchKeyEvent(event);
	        }
	    return result;
	}

	/**
	 * Increase/decrease radius
	 *
	 * @param up up in scale if true
	 */
	private void stepWidth(final boolean up) {
		if(display != null) {
			if(!app.stepRadius(up))
				if(!up) AppHelper.signalLowerLimit(); else AppHelper.signalUpperLimit();
			else {
				display.setRadius(app.getRadiusDistance());
				display.speak(app.getRadiusLabel());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onProvider(final String providerName) { }

	/** {@inheritDoc} */
	@Override
	public final void clearStationType() {
		if(display != null) {
			HashSet<Integer>set = new HashSet<Integer>();
			set.add(8);
			display.updateItems(set);
		}		
	}

	/** {@inheritDoc} */
	@Override
	public final void onOverlayChanged(final boolean show) {
		if(display != null) {
			boolean showOverlay = true;
			if(!show) {
				clearOverlay();
				LocationSnapshot currentSnapshot = display.getSnapshot();
				if(!currentSnapshot.hasTypes && !currentSnapshot.offRoad && currentSnapshot.hasAddress) {
					lastSnapshot = currentSnapshot;
					if(lastStation.equals(lastSnapshot.addressFields[5])) {
						AppHelper.vibrate(3000L);
						showOverlay = false;
					}
				}
			} else {
				gotoLocation = null;
			}
			if(showOverlay) AppHelper.beep();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void announceStation() {
		// Announce a changed station
    	if(stationAnnounce && lastSnapshot != null) {
    		if(!lastSnapshot.addressFields[5].equals("Unknown")) {
	    		if(!lastSnapshot.addressFields[5].equals(lastStation)) {
	    			lastStation = lastSnapshot.addressFields[5];
	    			AppHelper.vibrate(100L);
	    			if(display != null) {
						display.speak(getString(R.string.set));
	    			}
	    		}
    		}
    	}
	}
	
    /** 
     * {@inheritDoc}
     *
     * Update map dimensions when the orientation changes.
     */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		if(orientation != lastOrientation) {
			lastOrientation = orientation;
			View view = findViewById(R.id.map_view_container);
			view.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this, view));
        }
	}
	
	/**
	 * Record the map container bounds and pass the display size to the map helper
	 */
	final void updateContainerBounds() {
		View view = findViewById(R.id.map_view_container);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		containerX = location[0];
		containerY = location[1];
		containerWidth = view.getWidth();
		containerHeight = view.getHeight();
		
		Display defaultDisplay = getWindowManager().getDefaultDisplay();
		mapHelper.setScreenSize(defaultDisplay.getWidth(), defaultDisplay.getHeight());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			updateContainerBounds();
			setWidth(defaultWidth());
			prefs =	getApplicationContext().getSharedPreferences(app.getAnnounceKey(defaultWidth()),0);
			if(prefs != null && display != null) {
				HashMap<Integer,String>hash = app.getLabelNames();
				HashSet<Integer>set = new HashSet<Integer>();
				for(int value : hash.keySet()) {
					String name = hash.get(value);
					if(prefs.getBoolean(name, false))
						set.add(value);
				}
				display.setEnabledItems(set);
				stationAnnounce = prefs.getBoolean(hash.get(8), false); 
			}
		}
	}

	/** Reports the width */
	static float defaultWidth() {
		return 0;
	}

	/**
	 * Open search activity from this activity
	 */
	private void openSearch() {
		openActivity(gotoLocation, MapSearchActivity.class);
	}
	
	/**
	 * Open favorites activity from this activity
	 */
	private void openFavorites() {
		openActivity(gotoLocation, FavoritesActivity.class);
	}

	/**
	 * Open an activity from this activity
	 */
	private void openActivity(Location location, Class<?> cls) {
		Intent i = new Intent();
        i.setClass(this, cls);
        if(location != null)
        	i.putExtra(getString(R.string.key_iac_review_location), location);
       	i.putExtra(getString(R.string.key_iac_goto_class), MapActivity.class.getName());
       	startActivity(i);
    }

	/**
	 * Open announcement settings activity from this activity
	 */
	private void openAnnouncementSettings() {
		Intent i = new Intent();
       	i.setClass(this, MapAnnouncementSettingsActivity.class);
       	i.putExtra(getString(R.string.key_iac_map_width), defaultWidth());
        startActivity(i);
    }

	/**
	 * Open settings activity from this activity
	 */
	private void openSettings() {
		openActivity(gotoLocation, SettingsActivity.class);
	}

	/**
	 * Open country search activity from this activity
	 */
	private void openCountrySearch() {
		openActivity(null, CountrySearchActivity.class);
	}

	/**
	 * Check if the location is within the map view.
	 *
	 * @param x co-ordinate for screen location
	 * @param y co-ordinate for screen location
	 * @return true if within the internal map view, false if outside
	 */
	private boolean inContainer(float x, float y) {
		int ix = (int)x;
		int iy = (int)y;
		return ix >= containerX && ix < containerX + containerWidth
			&& iy >= containerY && iy < containerY + containerHeight;			
	}

	/** Set the display radius to half the width, at most 50000 */
	final void setWidth(float width) {
		if(display != null) {
			display.setRadius((int)(Math.min(width, 50000.0) / 2.0));
		}
	}

	/**
	 * Perform action specific to a keystroke
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		int unicodeChar = event.getUnicodeChar();
		if(unicodeChar != 0) {
	        char[] chars = Character.toChars(unicodeChar);
	        if(chars.length == 1) {
	        	chars[0] = Character.toLowerCase(chars[0]);
	        	switch(chars[0]) {
	        	case 's' : openSettings(); break;
	        	case 'f' : openFavorites(); break;
	        	case 'a' : openAnnouncementSettings(); break;
	        	case 'c' : openCountrySearch(); break;
	        	default : result = false;
	        	}
	        } else {
	        	result = false;
	        }
		} else {
			result = false;
		}
		return !result? super.onKeyDown(keyCode, event) : result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onSearchRequested() {
		openSearch();
		return true;
	}

	/** Hide the current overlay */
	private void clearOverlay() {
		if(display != null)
			display.setOverlay(null, false);
	}

	/** {@inheritDoc} */
	@Override
	public final void onUtteranceStarted(final String key) {
		if(key.equals(widthKey))
			widthChanging = true;
    }

	/** {@inheritDoc} */
	@Override
	public final void onUtteranceFinished(final String key) {
		if(key.equals(widthKey))
			widthChanging = false;
    }
}
