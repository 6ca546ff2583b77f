/*
 * A settings-style screen lists up to 19 checkbox rows, one per slot of prefs, and mirrors their
 * checked state into a bound service. The service pushes per-slot summaries through onData, which
 * buffers them in summaryMap and writes them to the rows under a time throttle. The same screen
 * drives a simulated position: arrow keys, letter shortcuts, the joystick dialog, the explore
 * dialog and incoming intents build virtual locations and hand them to the service with
 * setLocation. Window focus, screen broadcasts and the startActivity overrides share the
 * resumeNeeded, screenOff and geobeamDialogShowing flags to decide when the service is paused or
 * resumed. onPause persists the target, radius, walker index, row visibility and service options,
 * and onCreate and the app restore them.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.PreferenceKeys;
import org.cyvaro.avigenie.RadiusSetting;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.dialog.DialogListener;
import org.cyvaro.avigenie.dialog.ExploreDialog;
import org.cyvaro.avigenie.dialog.GenericPromptDialog;
import org.cyvaro.avigenie.dialog.GeobeamListener;
import org.cyvaro.avigenie.dialog.GeobeamRadiusDialog;
import org.cyvaro.avigenie.dialog.JoystickDialog;
import org.cyvaro.avigenie.dialog.RadiusPickerDialog;
import org.cyvaro.avigenie.dialog.RadiusPickerListener;
import org.cyvaro.avigenie.guidance.PlaceNames;
import org.cyvaro.avigenie.poi.GeoPoint;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.avigenie.service.NearbyListener;
import org.cyvaro.avigenie.util.GeoUtils;
import org.cyvaro.avigenie.util.NavUtils;
import org.cyvaro.nearbyonline.R;

/**
 * The activity is itself the callback object for the radius picker, the prompt dialog, the geobeam
 * dialog and the service, so each of those calls land on this one instance and share its fields.
 */
public class NearbyActivity extends PreferenceActivity implements RadiusPickerListener, DialogListener, GeobeamListener, NearbyListener {
  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the platform keeps one
   * dialog instance per id, so each id must stay distinct.
   */
  private final int DIALOG_EXPLORE = 1;
  private final int DIALOG_PRECISION = 2;
  private final int DIALOG_GPS_PROMPT = 3;
  private final int DIALOG_MOVEMENT_DISTANCE = 4;
  private final int DIALOG_RADIUS = 5;
  private final int DIALOG_RECENT_DESTINATIONS = 6;
  private final int DIALOG_HEADING_TYPE = 7;
  private final int DIALOG_EXTERNAL_LOCATION = 8;
  private final int DIALOG_JOYSTICK = 9;
  private final int DIALOG_PREEXISTING_MAPS = 10;
  private final int DIALOG_GEOBEAM = 11;
  private final int DIALOG_SHOW_HIDE = 12;
  private final int DIALOG_NUM_POIS = 13;
  private final int stepKind = 2;
  private final int stepDigits = 3;
  private final int defaultOne = 1;
  private final int defaultTwo = 2;
  /**
   * This is 15 s in nanoseconds, the throttle window for onData.
   */
  private final long serviceTimeoutNanos = 15000000000L;
  AVIGenieApplication app = null;
  /**
   * Indexed by slot number, the same number used in the service's enabled-item sets and as the key
   * in onData maps. Several loops cast every entry to CheckBoxPreference without a null check, so
   * all 19 entries must be filled and must be checkboxes. Slots with fixed roles here include 6
   * (heading), 8 (first selected row), 9, 10 (place options), 11 (radius), 12 (watch target), 14
   * (latitude) and 15 (longitude).
   */
  Preference[] prefs = new Preference[19];
  /**
   * Maps slot number to the newest PlaceNames from onData; entries for the same slot overwrite
   * each other until updateSummaries writes them, after which onData clears the map.
   */
  private LinkedHashMap summaryMap = new LinkedHashMap();
  /**
   * firstFocus guards the one-time work on the first focus gain; hasFocus is the last focus value
   * seen while no geobeam dialog was up.
   */
  private boolean firstFocus = true;
  private boolean hasFocus = false;
  /**
   * When true, the next loss of window focus pauses the service; it is set before this activity
   * opens a menu, dialog or child activity, and cleared on dialog dismissal, on the first focus
   * and in onStop.
   */
  boolean resumeNeeded = false;
  /**
   * True between onStop and onStart; the screen on/off handlers only switch GPS while the activity
   * is stopped.
   */
  boolean stopped = false;
  private boolean firstResume = true;
  boolean geobeamDialogShowing = false;
  /**
   * simulating means the position is virtual, the service is paused and GPS is off; navigating
   * means the arrow keys move that virtual position and the radius is widened to the step size.
   */
  boolean simulating = false;
  private boolean navigating = false;
  /**
   * System.nanoTime of the last summary write; zero forces the next onData call to write
   * immediately.
   */
  private long lastUpdateNanos = 0;
  private String lastProvider = "";
  /**
   * Watch target; slot 12 is enabled only while it is non-null.
   */
  SuperLoc target = null;
  ArrayList exploreItems = null;
  GeoPoint exploreTarget = null;
  String exploreTitle = "";
  ArrayList exploreLabels = null;
  int explorePosition = 0;
  int exploreMode = 0;
  String[] exploreZoomLevels = null;
  /**
   * Movement step sizes loaded from resources, indexed by walkerIndex; they are divided by yards
   * per meter to get meters.
   */
  private int[] walkerOffsets;
  /**
   * Indexed by exploreMode; 1609.344 is one mile in meters and 16093.4 ten miles.
   */
  private final float[] walkerSteps = {0, 0, 1609.344f, 16093.4f};
  Location exploreOrigin = null;
  NearbyController service = null;
  boolean serviceBound = false;
  /**
   * Set by isReady and consumed by reset, so reset only pushes a location after an update was
   * actually started.
   */
  private boolean locationPending = false;
  /**
   * True while the screen is off, which lets isReady, canStart and isActive treat the user as
   * present even without window focus.
   */
  boolean screenOff = false;
  /**
   * Volume keys step the radius only while compassActive is true and compassLocked is false.
   */
  private boolean compassActive = false;
  private boolean compassLocked = false;
  /**
   * walkerDistance is the current step in meters; offsetDegrees is the amount one coordinate nudge
   * adds, set by setDistanceScale.
   */
  private float walkerDistance = 0;
  private double offsetDegrees = 0;
  KeyguardManager keyguard = null;
  /**
   * Holds the location being saved between showSaveFavoriteDialog and the prompt callback; both
   * callbacks for request code 2 clear it.
   */
  private SuperLoc pendingFavorite = null;
  int walkerIndex;
  ArrayList recentDestinations = null;
  /**
   * Must be non-null before DIALOG_EXTERNAL_LOCATION is created, since its title is read from it.
   */
  SuperLoc externalLocation = null;

  private ServiceConnection serviceConnection = new NearbyServiceConnection(this);

  /**
   * These static helpers take the activity explicitly so that the separate listener classes can
   * change its package fields.
   */
  static void setServiceBound(NearbyActivity activity) {
    activity.serviceBound = true;
  }

  static void clearRecentDestinations(NearbyActivity activity) {
    activity.recentDestinations = null;
  }

  static void clearExternalLocation(NearbyActivity activity) {
    activity.externalLocation = null;
  }

  /**
   * The guard avoids a second bind; serviceBound only becomes true through setServiceBound. Called
   * on the first resume and again when request code 1 returns.
   */
  private void bindNearbyService() {
    if (serviceBound == false) {
      bindService(new Intent(this, NearbyService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (AVIGenieApplication) getApplication();
    Resources res = getResources();
    AppHelper.init(res);
    addPreferencesFromResource(R.xml.main_preferences);
    PreferenceScreen ps = getPreferenceScreen();
    HashMap labelNames = app.getLabelNames();
    Integer position, key;
    // Each label-name entry pairs a slot number with a preference key, and the matching row from
    // the inflated screen is stored at that slot.
    for (Iterator iterator = labelNames.keySet().iterator(); iterator.hasNext(); ) {
      key = (Integer) iterator.next();
      position = key.intValue();
      prefs[position] = ps.findPreference((CharSequence) labelNames.get(key));
    }
    app.applyStartupLocation();
    exploreZoomLevels = res.getStringArray(R.array.explore_zoom_levels);
    walkerOffsets = res.getIntArray(R.array.lat_lon_walker_offsets);
    // Visibility was saved in onPause under each row's own key; the default true shows every row
    // on a first run. Removing a row only hides it, and prefs still holds it, so its checked state
    // keeps counting.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    PreferenceScreen screen = getPreferenceScreen();
    for (Preference p : prefs) {
      boolean enabled = preferences.getBoolean(p.getKey(), true);
      if (!enabled) {
        screen.removePreference(p);
      }
    }
    updatePreferenceCount();
    // The target is rebuilt only when a name was saved; onPause writes a null name when there is
    // none, which removes the key, so getString returns null and the saved coordinates are
    // ignored.
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    String latStr = sp.getString(getString(R.string.nba_key_target_lat), "0.0");
    String lonStr = sp.getString(getString(R.string.nba_key_target_lon), "0.0");
    String label = sp.getString(getString(R.string.nba_key_target_name), null);
    if (label != null) {
      target = new SuperLoc("");
      target.setLatitude(Double.parseDouble(latStr));
      target.setLongitude(Double.parseDouble(lonStr));
      target.setTag(label);
    }
    updateTargetEnabled();
    // true suppresses any call to the service; nothing is synced at this point.
    updateCheckedState(true);
    registerForContextMenu(getListView());
    setDistanceScale(app.getBooleanPref(getString(R.string.settings_key_dmf_minutes)), app.getIntPref(getString(R.string.settings_key_dmf_decimal_places)));
    // The restored index must lie inside walkerOffsets, because updateWalkerDistance indexes the
    // array directly.
    walkerIndex = app.getIntPref(getString(R.string.settings_key_lat_lon_walker_index));
    updateWalkerDistance();
    keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
    // activity.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(screenReceiver, filter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.nearby_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem movementItem = menu.findItem(R.id.nearby_set_lat_lon_offset);
    MenuItem pauseItem = menu.findItem(R.id.pause);
    MenuItem resumeItem = menu.findItem(R.id.resume);
    // The movement-distance item only applies during navigation, and pause and resume are shown so
    // that exactly one of them is visible at a time.
    movementItem.setVisible(navigating);
    pauseItem.setVisible(!simulating);
    resumeItem.setVisible(simulating);
    // The menu takes window focus; with this flag set, onWindowFocusChanged treats that loss as
    // leaving the screen and pauses the service.
    resumeNeeded = true;
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The list position is turned into a slot number by key, since hidden rows shift positions; -1
    // means the row is not a slot and no menu is built.
    int index = findPreferenceIndex(info.position);
    if (index != -1 && index < 19) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.nearby_context, menu);
      MenuItem approachingItem = menu.findItem(R.id.nearby_continuous_update_approaching);
      // Each item is shown only for the slot it belongs to; items that depend on the service stay
      // hidden or disabled while service is null.
      if (index != 9) {
        approachingItem.setVisible(false);
      }
      else {
        approachingItem.setChecked(app.getBooleanPref(getString(R.string.settings_key_continuous_update_approaching)));
      }

      MenuItem item = menu.findItem(R.id.nearby_set_radius);
      item.setVisible(index == 11);

      MenuItem navigationItem = menu.findItem(R.id.nearby_navigation_mode);
      navigationItem.setChecked(navigating);
      item = menu.findItem(R.id.nearby_set_dmf_precision);
      // Precision applies to the latitude and longitude rows; it is shown there but disabled until
      // the service exists, because applyPrecision calls the service without a check.
      if ((index == 14) || (index == 15)) {
        boolean enableItem = (service != null);
        item.setEnabled(enableItem);
      }
      else {
        item.setVisible(false);
      }

      item = menu.findItem(R.id.nearby_heading_report_type);
      if (index != 6) {
        item.setVisible(false);
      }

      item = menu.findItem(R.id.nearby_save_place_as_favorite);
      if ((index != 10) || (service == null)) {
        item.setVisible(false);
      }

      MenuItem transitItem = menu.findItem(R.id.nearby_detailed_transit);
      if ((index == 10) && (service != null)) {
        boolean enableItem = ((service != null) && service.isDetailedTransit());
        transitItem.setChecked(enableItem);
      }
      else {
        transitItem.setVisible(false);
      }

      MenuItem placesItem = menu.findItem(R.id.nearby_places);
      if ((index == 10) && (service != null)) {
        boolean enableItem = ((service != null) && service.isNearbyPlaces());
        placesItem.setChecked(enableItem);
      }
      else {
        placesItem.setVisible(false);
      }

      MenuItem favoritesItem = menu.findItem(R.id.nearby_favorites);
      if ((index == 10) && (service != null)) {
        boolean enableItem = ((service != null) && service.isNearbyFavorites());
        favoritesItem.setChecked(enableItem);
      }
      else {
        favoritesItem.setVisible(false);
      }

      item = menu.findItem(R.id.nearby_num_pois);
      if ((index != 10) || (service == null)) {
        item.setVisible(false);
      }

      MenuItem clockFaceItem = menu.findItem(R.id.nearby_poi_clock_face);
      if (index != 11) {
        clockFaceItem.setVisible(false);
      }
      else {
        boolean enableItem = ((service != null) && service.isPoiClockFace());
        clockFaceItem.setChecked(enableItem);
      }

      // With no service or location, these two items stay in the menu but disabled, with a
      // disabled suffix on their titles.
      item = menu.findItem(R.id.nearby_save_favorite);
      if ((service == null) || (getCurrentLocation() == null)) {
        disableMenuItem(item);
      }

      item = menu.findItem(R.id.nearby_set_as_watch);
      if ((service == null) || (getCurrentLocation() == null)) {
        disableMenuItem(item);
      }

      item = menu.findItem(R.id.nearby_clear_watch);
      item.setVisible((index == 12) && hasTarget());

      resumeNeeded = true;
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.nearby_continuous_update_approaching:
        SharedPreferences sp = app.getPrefs();
        SharedPreferences.Editor editor = sp.edit();
        String key = getString(R.string.settings_key_continuous_update_approaching);
        // Reads with default true and stores the opposite, so with no value saved the first toggle
        // stores false.
        boolean checked = !sp.getBoolean(key, true);
        editor.putBoolean(key, checked);
        editor.commit();
        break;

      case R.id.nearby_set_radius:
        showDialog(DIALOG_RADIUS);
        break;

      case R.id.nearby_set_dmf_precision:
        showDialog(DIALOG_PRECISION);
        break;

      case R.id.nearby_clear_watch: {
        if (service != null) {
          // Clearing the target and then re-sending the current location lets the service
          // recompute without the target; slot 12 is then disabled.
          service.setTarget(null);
          Location l = getCurrentLocation();
          if (l != null) {
            service.setLocation(l, false);
          }
        }
        target = null;
        updateTargetEnabled();
        break;
      }

      case R.id.nearby_heading_report_type:
        showDialog(DIALOG_HEADING_TYPE);
        break;

      case R.id.nearby_save_place_as_favorite:
        Place p = service.getCurrentPlace();
        // The menu shows this item only when service is non-null, so it is not rechecked here;
        // places without an id are not saved.
        if ((p != null) && (p.getId() != null)) {
          NavUtils.saveFavoritePlace(p);
        }
        break;

      case R.id.nearby_places:
        if (service != null) {
          service.setNearbyPlaces(!service.isNearbyPlaces());
        }
        break;

      case R.id.nearby_detailed_transit:
        if (service != null) {
          service.setDetailedTransit(!service.isDetailedTransit());
        }
        break;

      case R.id.nearby_favorites:
        if (service != null) {
          service.setNearbyFavorites(!service.isNearbyFavorites());
        }
        break;

      case R.id.nearby_num_pois:
        showDialog(DIALOG_NUM_POIS);
        break;

      case R.id.nearby_poi_clock_face:
        if (service != null) {
          service.setPoiClockFace(!service.isPoiClockFace());
        }
        break;

      case R.id.nearby_save_favorite: {
        // When the service has no place name, the favorite's name falls back to a description of
        // the coordinates, and the label passed on stays null.
        Location l = getCurrentLocation();
        if ((l != null) && (service != null)) {
          String label = service.getPlaceName();
          String tag;
          if (label == null) {
            tag = NavUtils.describeLocation(l);
          }
          else {
            tag = label;
          }
          showSaveFavoriteDialog(l, tag, label);
        }
        break;
      }

      case R.id.nearby_set_as_watch: {
        Location l = getCurrentLocation();
        String label = service.getPlaceName();
        // A watch target is only set when the service has a place name for the location; slot 12
        // is checked, the item set is synced and the location re-sent so the target takes effect
        // at once.
        if (label != null) {
          target = new SuperLoc(l, label);
          ((CheckBoxPreference) prefs[12]).setChecked(true);
          updateTargetEnabled();
          service.setTarget(target);
          updateCheckedState(false);
          l = getCurrentLocation();
          service.setLocation(l, false);
        }
        break;
      }

      case R.id.nearby_navigation_mode:
        toggleNavigation(false);
        break;

      case R.id.nearby_uncheck_all:
        // Unchecks every slot, hidden or not; updateCheckedState then syncs the empty set and
        // stops reporting.
        for (int i = 0; i < prefs.length; i++) {
          ((CheckBoxPreference) prefs[i]).setChecked(false);
        }
        updateCheckedState(false);
        break;

      default:
        handled = super.onContextItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Tolerates a missing item, and appends the disabled text so the title shows why it cannot be
   * chosen.
   */
  private void disableMenuItem(MenuItem item) {
    if (item != null) {
      item.setEnabled(false);
      StringBuilder b = new StringBuilder(item.getTitle());
      b.append(' ').append(getString(R.string.disabled));
      item.setTitle(b.toString());
    }
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    boolean result = super.onPreferenceTreeClick(preferenceScreen, preference);
    if (service != null) {
      // Any row tap cuts off the current speech first.
      service.interruptSpeech();
    }
    String key = preference.getKey();
    // Unchecking the nearby row also unchecks slot 11, whose output depends on it.
    if (getString(R.string.loc_key_nearby).equals(key)) {
      boolean checked = ((CheckBoxPreference) preference).isChecked();
      if (checked == false) {
        ((CheckBoxPreference) prefs[11]).setChecked(false);
      }
    }
    // The show/hide row opens the chooser instead of syncing; every other tap sends the new
    // checked state to the service.
    if (preference.getKey().equals(getString(R.string.loc_key_show_hide))) {
      showDialog(DIALOG_SHOW_HIDE);
    }
    else {
      updateCheckedState(false);
    }
    return result;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // firstResume is true only before the first resume, so the map check and the bind happen once.
    if (firstResume == true) {
      app.checkMapData();
      bindNearbyService();
      firstResume = false;
    }
    if (service != null) {
      // While navigating, the radius comes from applyNavigationRadius instead of the saved radius.
      if (navigating == false) {
        service.setRadius(app.getRadiusDistance());
      }
      else {
        applyNavigationRadius();
      }
      // Tells the service the screen is visible again after a pause.
      service.setActivityVisible(true);
    }
    // Forces the first onData after resuming to write summaries right away.
    lastUpdateNanos = 0;
  }

  @Override
  protected void onPause() {
    super.onPause();
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    // Stores coordinates as strings, matching the string reads in onCreate.
    if (target != null) {
      editor.putString(getString(R.string.nba_key_target_lat), String.valueOf(target.getLatitude()));
      editor.putString(getString(R.string.nba_key_target_lon), String.valueOf(target.getLongitude()));
      editor.putString(getString(R.string.nba_key_target_name), target.getTag());
    }
    else {
      // A null value removes the key, so the next onCreate restores no target.
      editor.putString(getString(R.string.nba_key_target_name), null);
    }
    editor.commit();
    app.saveRadius();
    app.setIntPref(getString(R.string.settings_key_lat_lon_walker_index), walkerIndex);
    preferences = getPreferences(MODE_PRIVATE);
    editor = preferences.edit();
    // A row counts as shown only if it is still on the screen; onCreate removes rows stored as
    // false.
    PreferenceScreen screen = getPreferenceScreen();
    for (Preference p : prefs) {
      Preference sp;
      sp = screen.findPreference(p.getKey());
      boolean hasPreference = (sp != null) ? true : false;
      editor.putBoolean(p.getKey(), hasPreference);
    }
    editor.commit();
    // Service options are copied into app preferences only while the service exists, so values
    // from a previous session stay when it is not bound.
    if (service != null) {
      app.setBooleanPref(getString(R.string.settings_key_indicate_off_road), service.isIndicateOffRoad());
      app.setBooleanPref(getString(R.string.settings_key_poi_clock_face), service.isPoiClockFace());
      app.setIntPref(getString(R.string.settings_key_num_pois_per_location), service.getNumPoisPerLocation());
      app.setBooleanPref(getString(R.string.settings_key_detailed_transit), service.isDetailedTransit());
      app.setBooleanPref(getString(R.string.settings_key_nearby_places), service.isNearbyPlaces());
      app.setBooleanPref(getString(R.string.settings_key_nearby_favorites), service.isNearbyFavorites());
    }
    // The last location becomes the startup location applied in onCreate.
    Location location = getCurrentLocation();
    if (location != null) {
      app.saveStartupLocation(location.getLatitude(), location.getLongitude());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    stopped = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Leaving the screen clears resumeNeeded, so a later focus loss does not pause on its behalf.
    resumeNeeded = false;
    stopped = true;
  }

  @Override
  protected void onDestroy() {
    // Unregistering and unbinding happen only if the bind completed; the connection field is
    // dropped afterwards.
    if (serviceBound == true) {
      service.unregisterListener(this);
      unbindService(serviceConnection);
      serviceConnection = null;
      serviceBound = false;
    }
    unregisterReceiver(screenReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Intent intent = new Intent();
    switch (item.getItemId()) {
      case R.id.about:
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
        break;

      case R.id.settings:
        openSettings();
        break;

      case R.id.favorites:
        openFavorites();
        break;

      case R.id.map_search:
        startMapSearch();
        break;

      case R.id.nearby_set_lat_lon_offset:
        showDialog(DIALOG_MOVEMENT_DISTANCE);
        break;

      case R.id.pause:
        setFakeLocationMode(true);
        break;

      case R.id.resume:
        // Resuming real positions first leaves navigation without speech, since navigation
        // requires the simulated mode.
        if (navigating == true) {
          toggleNavigation(false);
        }
        setFakeLocationMode(false);
        break;

      case R.id.transit:
        openTransit();
        break;

      case R.id.whats_new:
        openUrl(PreferenceKeys.HELP_URL + "neo_new.htm");
        break;

      case R.id.help:
        openUrl(PreferenceKeys.HELP_URL + "neo_doc.htm");
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  private boolean hasTarget() {
    return (target != null);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // While geobeamDialogShowing is set (geobeam dialog 11), all focus changes are ignored, so the
    // dialog neither pauses nor resumes the service.
    if (geobeamDialogShowing == false) {
      this.hasFocus = hasFocus;
      // On the first focus, the row for slot 8 is located by key among the visible rows and
      // selected, which copes with hidden rows shifting positions.
      if (hasFocus == true && firstFocus == true) {
        PreferenceScreen ps = getPreferenceScreen();
        String key = prefs[8].getKey();
        int index = -1;
        if (ps.findPreference(key) != null) {
          for (int i = 0; i < ps.getPreferenceCount(); i++) {
            if (ps.getPreference(i).getKey().equals(key)) {
              index = i;
              break;
            }
          }
        }
        if (index != -1) {
          getListView().setSelection(index);
        }
        // With no GPS receiver known, the user is asked about one once.
        if (NavUtils.countGpsReceivers() == 0) {
          showDialog(DIALOG_GPS_PROMPT);
        }
        resumeNeeded = false;
        firstFocus = false;
      }
      if (hasFocus == true) {
        // Focus gain resumes a paused service unless the position is simulated, which keeps the
        // service paused.
        if ((simulating == false) && (service != null)) {
          if (service.isPaused()) {
            service.resume();
          }
        }
        // Summaries held back by the onData throttle are written as soon as the window is back in
        // focus.
        screenOff = false;
        updateSummaries();
      }
      else {
        // With the screen still on, the service is told focus was lost; with the screen off,
        // screenOff keeps the user counted as present.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();
        if (screenOn == true) {
          if (service != null) {
            service.onFocusLost();
          }
        }
        else {
          screenOff = true;
        }
        // Only losses this activity announced through resumeNeeded pause the service.
        if (resumeNeeded == true) {
          pauseService();
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    Resources res = getResources();
    switch (id) {
      case DIALOG_PRECISION:
        // Row 0 is only a placeholder; onPrepareDialog checks the row matching the saved format
        // each time it opens.
        String[] dialogList = res.getStringArray(R.array.dmf_dlg_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_precision);
        builder.setSingleChoiceItems(dialogList, 0, new PrecisionChoiceListener(this));
        dialog = builder.create();
        break;

      case DIALOG_EXPLORE:
        dialog = new ExploreDialog(this);
        dialog.setOnCancelListener(new ExploreCancelListener(this));
        break;

      case DIALOG_GPS_PROMPT:
        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
        bldr.setTitle(R.string.dlg_title_gps_receiver);
        bldr.setMessage(R.string.dlg_gps_receivers_prompt);
        bldr.setPositiveButton(R.string.dlg_button_yes, new GpsPromptYesListener(this));
        bldr.setNegativeButton(R.string.dlg_button_no, new GpsPromptNoListener(this));
        dialog = bldr.create();
        break;

      case DIALOG_MOVEMENT_DISTANCE:
        // Each offset is converted from yards to meters before formatting, the same conversion
        // updateWalkerDistance uses.
        String[] walkerStrings = new String[walkerOffsets.length];
        for (int i = 0; i < walkerOffsets.length; i++) {
          walkerStrings[i] = GeoUtils.formatDistance(walkerOffsets[i] / 1.0936133f);
        }
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_movement_distance);
        builder.setSingleChoiceItems(walkerStrings, 0, new MovementDistanceListener(this));
        builder.setOnCancelListener(new MovementDistanceCancelListener(this));
        dialog = builder.create();
        break;

      case DIALOG_RADIUS:
        RadiusPickerDialog b = new RadiusPickerDialog(app, this, this);
        dialog = b.buildDialog();
        break;

      case DIALOG_RECENT_DESTINATIONS:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_recent_destinations);
        // The store is read when the dialog is created; each entry shows the tag, followed by a
        // comma and the label when there is one.
        FavoritesStore db = new FavoritesStore(this);
        db.open();
        recentDestinations = db.getRecentDestinations();
        db.close();
        String[] entries = new String[recentDestinations.size()];
        for (int i = 0; i < entries.length; i++) {
          SuperLoc p = (SuperLoc) recentDestinations.get(i);
          StringBuilder sb = new StringBuilder(32);
          sb.append(p.getTag());
          String label = p.getLabel();
          if (label != null && label.length() > 0) {
            sb.append(", ").append(p.getLabel());
          }
          entries[i] = sb.toString();
        }
        builder.setItems(entries, new RecentDestinationListener(this));
        builder.setOnCancelListener(new RecentDestinationCancelListener(this));
        dialog = builder.create();
        break;

      case DIALOG_HEADING_TYPE:
        String[] headings = res.getStringArray(R.array.heading_display_options);
        builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(headings, 0, new HeadingTypeListener(this));
        dialog = builder.create();
        break;

      case DIALOG_EXTERNAL_LOCATION:
        String[] locationMenu = res.getStringArray(R.array.external_location_options);
        builder = new AlertDialog.Builder(this);
        // The title comes from externalLocation, so it must be set before this dialog is shown.
        builder.setTitle(externalLocation.getTag());
        builder.setItems(locationMenu, new ExternalLocationListener(this));
        builder.setOnCancelListener(new ExternalLocationCancelListener(this));
        dialog = builder.create();
        break;

      case DIALOG_JOYSTICK:
        dialog = new JoystickDialog(this);
        dialog.setOnCancelListener(new JoystickCancelListener(this));
        break;

      case DIALOG_PREEXISTING_MAPS:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_title);
        builder.setMessage(R.string.dlg_prompt_preexisting_maps);
        builder.setNeutralButton(R.string.dlg_button_ok, new PreexistingMapsListener(this));
        // Not cancelable, so the only way out is the OK button.
        builder.setCancelable(false);
        dialog = builder.create();
        break;

      case DIALOG_GEOBEAM:
        dialog = new GeobeamRadiusDialog(this);
        break;

      case DIALOG_SHOW_HIDE:
        dialog = createPreferenceChooserDialog();
        break;

      case DIALOG_NUM_POIS:
        dialog = createNumPoisDialog();
        break;

      default:
        break;
    }
    if (dialog != null) {
      // Every managed dialog shares the dismiss listener, which clears geobeamDialogShowing and
      // resumeNeeded.
      dialog.setOnDismissListener(dismissListener);
    }
    return dialog;
  }

  private DialogInterface.OnDismissListener dismissListener = new DialogDismissListener(this);

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    super.onPrepareDialog(id, dialog, args);
    AlertDialog sd;
    switch (id) {
      case DIALOG_EXPLORE:
        sd = null;
        ExploreDialog exploreDialog = (ExploreDialog) dialog;
        exploreDialog.setTitle(AppHelper.applyPrefix(AppHelper.getNamePrefix(), AppHelper.formatPlaceName(exploreTitle)));
        exploreDialog.setEntries(exploreLabels);
        // Clamps the saved position to the last label so a shorter list still selects a valid row.
        exploreDialog.setSelectedIndex(Math.min(exploreLabels.size() - 1, explorePosition));
        exploreDialog.getList().setOnItemClickListener(new ExploreItemClickListener(this, exploreDialog));
        Button btnMode = (Button) exploreDialog.findViewById(R.id.btn_explore_mode);
        // The mode button shows the next zoom level in a cycle; with three levels and mode 2 it
        // shows level 0.
        int newMode = (exploreMode + 1) % exploreZoomLevels.length;
        btnMode.setText(exploreZoomLevels[newMode]);
        btnMode.setOnClickListener(new ExploreModeListener(this, btnMode, exploreDialog));
        Button btnGo = (Button) exploreDialog.findViewById(R.id.btn_explore_goto);
        btnGo.setOnClickListener(new ExploreGotoListener(this, exploreDialog));
        break;

      case DIALOG_PRECISION:
        ListView lv;
        int choice;
        sd = (AlertDialog) dialog;
        Resources res = getResources();
        // Inverse of applyPrecision: with decimal places above zero the row is 4 minus the places,
        // so 3 places selects row 1; with zero places it is the last row, or the one before it
        // when minutes are on.
        choice = res.getStringArray(R.array.dmf_dlg_list).length - 1;
        boolean useMinutes = app.getBooleanPref(getString(R.string.settings_key_dmf_minutes));
        int decimalPlaces = app.getIntPref(getString(R.string.settings_key_dmf_decimal_places));
        if (useMinutes) {
          choice--;
        }
        if (decimalPlaces > 0) {
          choice = 4 - decimalPlaces;
        }
        lv = sd.getListView();
        lv.setSelection(choice);
        for (int i = 0; i < lv.getCount(); i++) {
          lv.setItemChecked(i, (i == choice));
        }
        break;

      case DIALOG_RADIUS:
        sd = (AlertDialog) dialog;
        lv = sd.getListView();
        // Checks the row of the current radius setting so the picker opens on it.
        int pos = app.getRadiusSetting().getIndex();
        lv.setSelection(pos);
        for (int i = 0; i < lv.getCount(); i++) {
          lv.setItemChecked(i, (i == pos));
        }
        break;


      case DIALOG_JOYSTICK:
        // Listeners are attached on every showing, and the follow-roads box is reset from the
        // saved preference.
        JoystickDialog jd = (JoystickDialog) dialog;
        ((Button) jd.findViewById(R.id.north_button)).setOnClickListener(new NorthButtonListener(this));
        ((Button) jd.findViewById(R.id.south_button)).setOnClickListener(new SouthButtonListener(this));
        ((Button) jd.findViewById(R.id.east_button)).setOnClickListener(new EastButtonListener(this));
        ((Button) jd.findViewById(R.id.west_button)).setOnClickListener(new WestButtonListener(this));
        ((Button) jd.findViewById(R.id.btn_decrease_movement)).setOnClickListener(new DecreaseMovementListener(this));
        CheckBox cb = (CheckBox) jd.findViewById(R.id.cb_follow_roads);
        boolean followRoads = app.getBooleanPref(getString(R.string.settings_key_follow_roads));
        cb.setChecked(followRoads);
        cb.setOnCheckedChangeListener(new FollowRoadsListener(this));
        ((Button) jd.findViewById(R.id.btn_increase_movement)).setOnClickListener(new IncreaseMovementListener(this));
        break;

      case DIALOG_RECENT_DESTINATIONS:
        break;

      case DIALOG_EXTERNAL_LOCATION:
        break;

      case DIALOG_MOVEMENT_DISTANCE:
        sd = (AlertDialog) dialog;
        lv = sd.getListView();
        lv.setSelection(walkerIndex);
        for (int i = 0; i < lv.getCount(); i++) {
          lv.setItemChecked(i, i == walkerIndex);
        }
        break;

      case DIALOG_HEADING_TYPE:
        if (service != null) {
          sd = (AlertDialog) dialog;
          int headingType = service.getHeadingType();
          lv = sd.getListView();
          lv.setSelection(headingType);
          for (int i = 0; i < lv.getCount(); i++) {
            lv.setItemChecked(i, (i == headingType));
          }
        }
        break;

      case DIALOG_PREEXISTING_MAPS:
        break;

      case DIALOG_GEOBEAM:
        // Set while the geobeam dialog is up so onWindowFocusChanged ignores the focus changes it
        // causes; the dismiss listener clears it.
        geobeamDialogShowing = true;
        break;

      case DIALOG_SHOW_HIDE:
        resumeNeeded = true;
        break;

      case DIALOG_NUM_POIS:
        break;

      case DIALOG_GPS_PROMPT:
      default:
        break;
    }
  }

  /**
   * Focus events were ignored while the geobeam dialog was up, so the screen state is rechecked
   * here to set screenOff. Errors from the check are swallowed and resumeNeeded is always cleared.
   */
  static void onDialogDismissed(NearbyActivity activity) {
    try {
      activity.geobeamDialogShowing = false;
      PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      if (!pm.isScreenOn()) {
        activity.screenOff = true;
      }
    }
    catch (Exception e) {
    }
    activity.resumeNeeded = false;
  }

  BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    ListView lv = getListView();
    int pos = lv.getSelectedItemPosition();
    // slot stays -1 when no row is selected.
    int slot = pos;
    if (pos != -1) {
      slot = findPreferenceIndex(pos);
    }
    // Any key press except volume interrupts speech, but not with Alt held, so Alt+arrows can
    // speak the new radius.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (service != null)) {
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          break;

        default:
          if (!event.isAltPressed()) {
            service.interruptSpeech();
          }
          break;
      }
    }
    switch (event.getKeyCode()) {
      // Back cancels announcements and is then passed on to the default handling.
      case KeyEvent.KEYCODE_BACK:
        boolean handled = clearServiceState();
        break;

      // Left and right are always consumed, on key-up too, so the list never sees them. In
      // navigation they step east or west. On slots 14 and 15 they nudge a coordinate, and on slot
      // 11 they change the radius, with Alt setting the smallest or largest.
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          handled = clearServiceState();
          if (navigating == true) {
            stepPosition(false, 15);
            return true;
          }
          else if ((slot == 14) || (slot == 15)) {
            nudgeLocation(false, slot);
            return true;
          }
          else if (slot == 11) {
            if (event.isAltPressed()) {
              setRadiusExtreme(false);
            }
            else {
              stepRadius(false);
            }
            return true;
          }
        }
        return true;

      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          handled = clearServiceState();
          if (navigating == true) {
            stepPosition(true, 15);
            return true;
          }
          else if ((slot == 14) || (slot == 15)) {
            nudgeLocation(true, slot);
            return true;
          }
          else if (slot == 11) {
            if (event.isAltPressed()) {
              setRadiusExtreme(true);
            }
            else {
              stepRadius(true);
            }
            return true;
          }
        }
        return true;

      case KeyEvent.KEYCODE_DPAD_DOWN:
        // During navigation, down and up move south and north by the walker step and are consumed
        // on both actions.
        if (navigating == true) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            stepPosition(false, 14);
          }
          return true;
        }
        break;

      case KeyEvent.KEYCODE_DPAD_UP:
        if (navigating == true) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            stepPosition(true, 14);
          }
          return true;
        }
        break;

      case KeyEvent.KEYCODE_VOLUME_DOWN:
        // Volume keys step the radius only while the compass is active and not locked; otherwise
        // they keep their normal volume role.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (compassActive == true) && (compassLocked == false)) {
          service.interruptSpeech();
          stepRadius(false);
          return true;
        }
        break;

      case KeyEvent.KEYCODE_DPAD_CENTER:
        // Center turns navigation off with spoken feedback while navigating.
        if (navigating == true) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            lv.playSoundEffect(SoundEffectConstants.CLICK);
            toggleNavigation(true);
          }
          return true;
        }
        break;

      case KeyEvent.KEYCODE_VOLUME_UP:
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (compassActive == true) && (compassLocked == false)) {
          service.interruptSpeech();
          stepRadius(true);
          return true;
        }
        break;

      default:
        break;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void startActivity(Intent intent) {
    // With focus, the coming focus loss will pause the service because resumeNeeded is set;
    // without focus no such event is expected, so the service is paused now.
    if (hasFocus == true) {
      resumeNeeded = true;
    }
    else {
      pauseService();
    }
    super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Same rule as startActivity: defer the pause to the focus loss when focused, pause now
    // otherwise.
    if (hasFocus == true) {
      resumeNeeded = true;
    }
    else {
      pauseService();
    }
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Request code 1 retries the bind, which is skipped if already bound.
      case 1:
        bindNearbyService();
        break;

      default:
        break;
    }
  }

  private void pauseService() {
    if (service != null && service.isPaused() == false) {
      service.pause();
    }
  }

  private void updateCheckedState(boolean suppressBroadcast) {
    // checked ends true if any slot, shown or hidden, is checked.
    boolean checked = false;
    for (int i = 0; i < prefs.length; i++) {
      if (((CheckBoxPreference) prefs[i]).isChecked()) {
        checked = true;
        break;
      }
    }
    // Nothing is sent when suppressed or without a service; with none checked the service stops
    // reporting after the sync.
    if ((suppressBroadcast == false) && (service != null)) {
      syncCheckedItems();
      if (checked == false) {
        service.stopReporting();
      }
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    Parcelable p;
    // Intents relaunched from history are ignored, so old extras are not applied again.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
      if (intent.hasExtra(getString(R.string.key_iac_target_location))) {
        p = intent.getParcelableExtra(getString(R.string.key_iac_target_location));
        target = (SuperLoc) p;
        // A null target extra clears the watch target; slot 12 is only checked for a non-null one.
        if (target != null) {
          ((CheckBoxPreference) prefs[12]).setChecked(true);
        }
        if (service != null) {
          service.setTarget(target);
          updateCheckedState(false);
          Location l = getCurrentLocation();
          if (l != null) {
            service.setLocation(l, false);
          }
        }
        updateTargetEnabled();
      }
      else if (intent.hasExtra(getString(R.string.key_iac_goto_location))) {
        p = intent.getParcelableExtra(getString(R.string.key_iac_goto_location));
        SuperLoc l = (SuperLoc) p;
        // The destination is tagged with the virtual provider and moved to, which switches to
        // simulated mode.
        l.setProvider(getString(R.string.fake_provider_virtual));
        updateLocation(l);
      }
      else if (intent.hasExtra(getString(R.string.key_iac_destination_location))) {
        intent.getParcelableExtra(getString(R.string.key_iac_destination_location));
      }
    }
  }

  final void syncCheckedItems() {
    // Checked slots are added to the service's set and unchecked ones removed; slots not already
    // present are also collected as new. With {3, 10} enabled and {10, 12} checked, the enabled
    // set becomes {10, 12} and updateItems gets {12}.
    HashSet oldValue = service.getEnabledItems();
    HashSet newValue = new HashSet();
    for (int i = 0; i < prefs.length; i++) {
      if (((CheckBoxPreference) prefs[i]).isChecked()) {
        boolean added = oldValue.add(i);
        if (added) {
          newValue.add(i);
        }
      }
      else {
        oldValue.remove(i);
      }
    }
    service.setEnabledItems(oldValue);
    service.updateItems(newValue);
  }

  /**
   * Cancels pending announcements when a service is bound and always returns false.
   */
  private boolean clearServiceState() {
    if (service != null) {
      NearbyController.cancelAnnouncements();
    }
    boolean consumed = false;
    return consumed;
  }

  private Location getCurrentLocation() {
    return (service != null) ? service.getLocation() : null;
  }

  static boolean startExplore(NearbyActivity activity, Location location) {
    return activity.prepareExploreList(location);
  }

  /**
   * Resets both lists and computes the origin, returning false so the explore dialog is not shown
   * from this call alone.
   */
  private boolean prepareExploreList(Location here) {
    exploreLabels = new ArrayList();
    exploreItems = new ArrayList();
    createExploreOrigin(here);
    boolean enableButton = false;
    return enableButton;
  }

  static boolean refreshExplore(NearbyActivity activity, Location location) {
    return activity.buildExploreList(location);
  }

  /**
   * Builds eight entries, one per 45 degrees of bearing, each one mile from here and named with
   * its compass point. The list and origin then become the explore state and the method returns
   * true.
   */
  private boolean buildExploreList(Location here) {
    boolean enableButton = false;
    exploreLabels = new ArrayList();
    ArrayList nearbyRoads = new ArrayList();
    ArrayList nearAdhoc = new ArrayList();
    GeoPoint explore = createExploreOrigin(here);
    // One entry every 45 degrees, one mile out.
    for (int i = 0; i < 8; i++) {
      float step = walkerSteps[exploreMode];
      Location l = new Location(here);
      NavUtils.offsetLocation(l, i * 45, 1609.344f);
      GeoPoint closeRoad = new GeoPoint(String.format(getString(R.string.explore_no_street), GeoUtils.compassPoint(i * 45)), l.getLatitude(), l.getLongitude());
      nearbyRoads.add(closeRoad);
      nearAdhoc.add(false);

    }
    if (nearbyRoads.size() > 0) {
      for (int i = 0; i < nearbyRoads.size(); i++) {
        StringBuilder b = new StringBuilder(80);
        b.append(AppHelper.applyPrefix(AppHelper.getNamePrefix(), AppHelper.formatPlaceName(((GeoPoint) nearbyRoads.get(i)).getName())));
        if (((Boolean) nearAdhoc.get(i)) == true) {
          b.append(' ');
          b.append(GeoUtils.formatDistance(here.distanceTo(((GeoPoint) nearbyRoads.get(i)).getLocation()))).append(' ');
          b.append(GeoUtils.compassPoint(here.bearingTo(((GeoPoint) nearbyRoads.get(i)).getLocation())));
        }
        exploreLabels.add(b.toString());
      }
      exploreTarget = explore;
      exploreTitle = explore.getName();
      enableButton = true;
    }
    exploreItems = nearbyRoads;
    return enableButton;
  }

  private GeoPoint createExploreOrigin(Location here) {
    double[] coordinates = new double[2];
    int p = 0;
    String[] placeNames = {"", "", "", "", "", getString(R.string.explore_no_current_street), ""};
    coordinates[p++] = here.getLongitude();
    coordinates[p++] = here.getLatitude();
    // The GeoPoint constructor takes name, latitude, longitude; coordinates holds longitude at 0
    // and latitude at 1.
    return new GeoPoint(placeNames[5], coordinates[1], coordinates[0]);
  }

  static void gotoLocation(NearbyActivity activity, Location location) {
    activity.updateLocation(location);
  }

  /**
   * A jump to a given location first switches to simulated mode, and road following is off for it.
   */
  private void updateLocation(Location location) {
    if (service != null) {
      if (simulating == false) {
        setFakeLocationMode(true);
      }
      service.setLocation(location, false);
    }
  }

  @Override
  public final boolean isReady() {
    boolean enabled = false;
    // An update only starts when the user counts as present and a location exists. locationPending
    // pairs it with reset, which pushes the current location once and clears the flag.
    if ((hasWindowFocus() || screenOff) && (getCurrentLocation() != null)) {
      locationPending = true;
      service.suspendUpdates();
      lastUpdateNanos = 0;
      enabled = true;
    }
    return enabled;
  }

  @Override
  public final void reset() {
    // Only acts after isReady started an update; the flag is cleared first, and the current
    // location is pushed once.
    if (locationPending == true) {
      locationPending = false;
      lastUpdateNanos = 0;
      service.setLocation(getCurrentLocation(), false);
    }
  }

  @Override
  public final boolean canStart(boolean pause) {
    // Same test as isActive: focused, or the screen is off.
    boolean enable = (hasWindowFocus() || (screenOff));
    return enable;
  }

  static void onScreenOn(NearbyActivity activity) {
    // screenOff stays true while the lock screen restricts input, so the user still counts as
    // present.
    if (!activity.keyguard.inKeyguardRestrictedInputMode()) {
      activity.screenOff = false;
    }
    // GPS is only switched back on while the activity is stopped and not simulating.
    if (activity.stopped && activity.service != null && !activity.simulating) {
      activity.service.setGpsEnabled(true);
    }
  }

  static void onScreenOff(NearbyActivity activity) {
    // GPS is switched off with the screen only when stopped, the service is paused and not
    // simulating.
    if (activity.stopped && activity.service != null && activity.service.isPaused() && !activity.simulating) {
      activity.service.setGpsEnabled(false);
    }
  }

  private void setFakeLocationMode(boolean fake) {
    if (service != null) {
      // Entering simulation pauses the service and GPS, then re-sends the current position tagged
      // as virtual with accuracy, altitude and satellite count removed.
      if (fake) {
        service.pause();
        service.setGpsEnabled(false);
        Location newPosition = getCurrentLocation();
        if (newPosition != null) {
          newPosition.setProvider(getString(R.string.fake_provider_virtual));
          newPosition.removeAccuracy();
          newPosition.removeAltitude();
          Bundle extras = newPosition.getExtras();
          if ((extras != null) && extras.containsKey("satellites")) {
            extras.remove("satellites");
          }
          service.setLocation(newPosition, false);
        }
      }
      else {
        // Leaving simulation resumes the service and turns GPS back on.
        service.resume();
        service.setGpsEnabled(true);
      }
    }
    // Updated even without a service, so the menu and key handling still track the mode.
    simulating = fake;
  }

  static void moveInDirection(NearbyActivity activity, boolean positive, int type) {
    activity.stepPosition(positive, type);
  }

  /**
   * Type 15 moves east or west (bearing 90), any other type north or south (bearing 0); a negative
   * step adds 180. With a 100 m step, positive false and type 14, the bearing is 180 and the
   * position moves 100 m south.
   */
  private void stepPosition(boolean positive, int type) {
    Location l = getCurrentLocation();
    if (l != null) {
      float bearing = 0;
      boolean changed = true;
      boolean gridMove = true;
      Location newPosition = new Location(getString(R.string.fake_provider_virtual));
      newPosition.setTime(System.currentTimeMillis());
      newPosition.setLatitude(l.getLatitude());
      newPosition.setLongitude(l.getLongitude());
      if (simulating == false) {
        setFakeLocationMode(true);
      }
      // Only type 15 is an east-west move; the rest are grid moves along a meridian.
      if (type == 15) {
        bearing = 90;
        gridMove = false;
      }
      if (positive == false) {
        bearing += 180;
      }
      // Moves the copy by the walker step in meters before the unused coordinate is restored.
      NavUtils.offsetLocation(newPosition, bearing, walkerDistance);
      // Longitude is restored; if the latitude moved the wrong way, the move crossed a pole and a
      // limit is signalled instead.
      if (gridMove == true) {
        newPosition.setLongitude(l.getLongitude());
        if ((positive == true) && newPosition.getLatitude() < l.getLatitude()) {
          AppHelper.signalUpperLimit();
          changed = false;
        }
        else if ((positive == false) && newPosition.getLatitude() > l.getLatitude()) {
          AppHelper.signalLowerLimit();
          changed = false;
        }
      }
      else {
        // Latitude is restored; a longitude beyond plus or minus 180 signals a limit instead.
        newPosition.setLatitude(l.getLatitude());
        double value = newPosition.getLongitude();
        if (value > 180.0) {
          AppHelper.signalUpperLimit();
          changed = false;
        }
        else if (value < -180.0) {
          AppHelper.signalLowerLimit();
          changed = false;
        }
      }
      // The new position's bearing is the direction of travel from the old one.
      float b = l.bearingTo(newPosition);
      newPosition.setBearing(b);
      if ((changed == true) && (service != null)) {
        getListView().playSoundEffect(SoundEffectConstants.CLICK);
        service.setLocation(newPosition, app.getBooleanPref(getString(R.string.settings_key_follow_roads)));
      }
    }
  }

  /**
   * Adds offsetDegrees to the latitude for type 14 or the longitude otherwise, within plus or
   * minus 90 and 180. With minutes at 2 places, offsetDegrees is 1/6000, one hundredth of a
   * minute.
   */
  private void nudgeLocation(boolean forward, int type) {
    Location l = getCurrentLocation();
    if (l != null) {
      Location newPosition = new Location(getString(R.string.fake_provider_virtual));
      newPosition.setTime(System.currentTimeMillis());
      newPosition.setLatitude(l.getLatitude());
      newPosition.setLongitude(l.getLongitude());
      if (simulating == false) {
        setFakeLocationMode(true);
      }
      // A negative step subtracts the same amount.
      double delta = offsetDegrees;
      if (forward == false) {
        delta *= -1;
      }
      if (type == 14) {
        double value = l.getLatitude() + delta;
        if (value > 90) {
          AppHelper.signalUpperLimit();
        }
        else if (value < -90) {
          AppHelper.signalLowerLimit();
        }
        else {
          newPosition.setLatitude(value);
          getListView().playSoundEffect(SoundEffectConstants.CLICK);
        }
      }
      else {
        double value = l.getLongitude() + delta;
        if (value > 180) {
          AppHelper.signalUpperLimit();
        }
        else if (value < -180) {
          AppHelper.signalLowerLimit();
        }
        else {
          newPosition.setLongitude(value);
          getListView().playSoundEffect(SoundEffectConstants.CLICK);
        }
      }
      // On a limit the copy keeps the old coordinates and is still sent.
      float b = l.bearingTo(newPosition);
      newPosition.setBearing(b);
      if (service != null) {
        service.setLocation(newPosition, false);
      }
    }
  }

  static void applyPrecision(NearbyActivity activity, int choice) {
    // Rows below 5 use minutes, with 4 minus the row as decimal places: row 0 gives 4 places, row
    // 4 gives 0, row 5 or later gives degrees with 0. The precision item is enabled only with a
    // service, so service is used unchecked.
    boolean useMinutes = choice < 5;
    int decimalPlaces = Math.max(4 - choice, 0);
    SharedPreferences.Editor editor = activity.app.getPrefs().edit();
    editor.putBoolean(activity.getString(R.string.settings_key_dmf_minutes), useMinutes);
    editor.putInt(activity.getString(R.string.settings_key_dmf_decimal_places), decimalPlaces);
    editor.commit();
    activity.service.setCoordinateFormat(useMinutes, decimalPlaces);
    activity.setDistanceScale(useMinutes, decimalPlaces);
  }

  /**
   * Degrees mode nudges by a whole degree; minutes mode nudges by one unit in the last shown
   * decimal place of a minute, so 3 places gives 1/60000 degree.
   */
  final void setDistanceScale(boolean useMinutes, int decimalPlaces) {
    if (useMinutes == false) {
      offsetDegrees = 1.0;
    }
    else {
      offsetDegrees = 1.0 / (60.0 * Math.pow(10.0, (double) decimalPlaces));
    }
  }

  final void updateWalkerDistance() {
    // Yards to meters: an offset of 100 becomes 91.44 m.
    walkerDistance = (float) (walkerOffsets[walkerIndex] / 1.0936132983333333);
    // In navigation the radius depends on the step, so it is refreshed as well.
    if (navigating == true) {
      applyNavigationRadius();
    }
  }

  static void toggleNavigationQuietly(NearbyActivity activity) {
    activity.toggleNavigation(false);
  }

  final void toggleNavigation(boolean speak) {
    // Entering navigation forces simulated mode and widens the radius; without a QWERTY keyboard
    // the joystick dialog is shown for movement.
    navigating = !navigating;
    if (navigating == true) {
      if (simulating == false) {
        setFakeLocationMode(true);
      }
      if (speak && (service != null)) {
        service.speak(getString(R.string.navigation_on));
      }
      applyNavigationRadius();
      Configuration config = getResources().getConfiguration();
      // Values below KEYBOARD_QWERTY cover an undefined keyboard and no keys at all.
      if (config.keyboard < Configuration.KEYBOARD_QWERTY) {
        showDialog(DIALOG_JOYSTICK);
      }
    }
    else {
      if (speak && (service != null)) {
        service.speak(getString(R.string.navigation_off));
      }
      // Leaving navigation restores the saved radius but stays in simulated mode.
      if (service != null) {
        service.setRadius(app.getRadiusDistance());
      }
    }
  }

  private void stepRadius(boolean forwards) {
    if (service != null) {
      // app.stepRadius returns false at either end of the range, and a limit signal is given
      // instead of a change.
      if ((app.stepRadius(forwards)) == false) {
        if (forwards == false) {
          AppHelper.signalLowerLimit();
        }
        else {
          AppHelper.signalUpperLimit();
        }
      }
      else {
        getListView().playSoundEffect(SoundEffectConstants.CLICK);
        service.setRadius(app.getRadiusDistance());
        service.speak(app.getRadiusLabel());
      }
    }
  }

  /**
   * Jumps to the smallest or largest radius; no limit signal is given here.
   */
  private void setRadiusExtreme(boolean maximum) {
    app.setRadiusExtreme(maximum);
    if (service != null) {
      service.setRadius(app.getRadiusDistance());
      service.speak(app.getRadiusLabel());
    }
  }

  @Override
  public final void onData(LinkedHashMap map, long time) {
    long now = System.nanoTime();
    // Every incoming entry is merged into the buffer, so updates held back by the throttle are not
    // lost.
    for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); ) {
      Integer key = (Integer) iterator.next();
      int index = key.intValue();
      PlaceNames summary = (PlaceNames) map.get(key);
      summaryMap.put(index, summary);
    }
    boolean updateUI = false;
    // Writes happen on the first call or when 15 s have passed since the last write.
    if ((lastUpdateNanos == 0) || (now >= (lastUpdateNanos + serviceTimeoutNanos))) {
      updateUI = true;
    }
    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      updateUI = true;
    }
    else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
      String r = Build.VERSION.RELEASE;
      int rev = 0;
      try {
        int index = r.lastIndexOf('.');
        rev = Integer.valueOf(r.substring(index + 1));
      }
      catch (Exception e) {
      }
      if (rev >= 3) {
        updateUI = true;
      }
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      updateUI = true;
    }
    // After a write the buffer is cleared and the time recorded, starting a new throttle window.
    if (updateUI == true) {
      updateSummaries();
      summaryMap.clear();
      lastUpdateNanos = now;
    }
  }

  static void setWalkerIndex(NearbyActivity activity, int index) {
    activity.walkerIndex = index;
    activity.updateWalkerDistance();
  }

  /**
   * Slot 12 can be ticked only while a watch target exists.
   */
  private void updateTargetEnabled() {
    ((CheckBoxPreference) prefs[12]).setEnabled(hasTarget());
  }

  @Override
  public final void onRadiusSelected(int setting) {
    // Removing the dialog rather than dismissing it means the picker is built fresh next time.
    removeDialog(DIALOG_RADIUS);
    RadiusSetting newRadius = app.createRadius(setting);
    app.setRadiusSetting(newRadius);
    if (service != null) {
      service.setRadius(app.getRadiusDistance());
    }
  }

  @Override
  public final void onRadiusCancelled() {
    removeDialog(DIALOG_RADIUS);
  }

  @Override
  public final void setGeobeam(boolean confirmed) {
    // An unconfirmed beam shows the geobeam dialog; a confirmed one locks the volume keys out of
    // radius stepping.
    compassActive = true;
    compassLocked = confirmed;
    if (confirmed == false) {
      showDialog(DIALOG_GEOBEAM);
    }
  }

  @Override
  public final void stop() {
    // Clears both compass flags and removes the geobeam dialog.
    compassActive = false;
    compassLocked = false;
    removeDialog(DIALOG_GEOBEAM);
  }

  @Override
  public boolean onSearchRequested() {
    startMapSearch();
    return true;
  }

  private void startMapSearch() {
    Location l = getCurrentLocation();
    Intent intent = new Intent();
    intent.setClass(this, MapSearchActivity.class);
    boolean state = clearServiceState();
    // The position is passed only while simulating, so search receives the virtual location rather
    // than a live one.
    if ((simulating == true) && (l != null)) {
      intent.putExtra(getString(R.string.key_iac_review_location), l);
    }
    startActivity(intent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Intent intent;
    boolean handled = false;
    int unicodeChar = 0;
    char[] letter;
    // Letter shortcuts are matched on the key's lowercased character; keys without one fall
    // through to the default handling.
    if ((unicodeChar = event.getUnicodeChar()) != 0) {
      letter = Character.toChars(unicodeChar);
      if (letter.length == 1) {
        letter[0] = Character.toLowerCase(letter[0]);
        switch (letter[0]) {
          case 's':
            openSettings();
            handled = true;
            break;

          case 'm':
            showDialog(DIALOG_MOVEMENT_DISTANCE);
            handled = true;
            break;

          case 'r':
            intent = new Intent();
            intent.setClass(this, RouteSettingsActivity.class);
            startActivity(intent);
            handled = true;
            break;

          case 't':
            openTransit();
            handled = true;
            break;

          case 'v':
            // The v key is always consumed, but the map only opens when the map view is available
            // and map data exists.
            if ((AppHelper.isMapViewAvailable() == true) && (app.hasMapVersion() == true)) {
              handled = true;
            }
            if (handled == true) {
              intent = new Intent();
              intent.setClass(this, MapActivity.class);
              Location l = getCurrentLocation();
              if (l != null) {
                intent.putExtra(getString(R.string.key_iac_review_location), l);
              }
              startActivity(intent);
              handled = true;
            }
            else {
              handled = true;
            }
            break;

          case 'f':
            openFavorites();
            handled = true;
            break;

          // Resetting lastUpdateNanos makes the next summaries appear at once after toggling.
          case 'n':
            toggleNavigation(true);
            lastUpdateNanos = 0;
            handled = true;
            break;

          case 'e':
            // Explore needs map data and a location. On first use (mode 0) the list is prepared
            // and mode set to 1; the dialog shows only if the list was built, and the key is
            // consumed either way.
            if ((app.hasMapVersion() == true) && (getCurrentLocation() != null)) {
              exploreOrigin = getCurrentLocation();
              explorePosition = 0;
              if (exploreOrigin != null) {
                if (exploreMode != 0) {
                  handled = buildExploreList(exploreOrigin);
                }
                else {
                  prepareExploreList(exploreOrigin);
                  exploreMode = 1;
                  handled = buildExploreList(exploreOrigin);
                }
              }
              if (handled == true) {
                showDialog(DIALOG_EXPLORE);
              }
            }
            handled = true;
            break;

          default:
            break;
        }
      }
    }
    // Only unhandled keys reach the default handling.
    return !handled ? super.onKeyDown(keyCode, event) : handled;
  }

  @Override
  public final void onPromptConfirmed(GenericPromptDialog dialog) {
    int actionKind = dialog.getRequestCode();
    switch (actionKind) {
      // Request code 2 is the favorite prompt from showSaveFavoriteDialog; the typed text becomes
      // the name and the stored label is passed as the key.
      case 2:
        String label = dialog.getInputText();
        String key = pendingFavorite.getLabel();
        NavUtils.saveFavorite(pendingFavorite, label, key);
        pendingFavorite = null;
        break;

      default:
        break;
    }
    dialog.dismiss();
  }

  @Override
  public final void onPromptCancelled(GenericPromptDialog dialog) {
    int actionKind = dialog.getRequestCode();
    switch (actionKind) {

      // Cancelling the favorite prompt just drops the pending location.
      case 2:
        pendingFavorite = null;
        break;

      default:
        break;

    }
    dialog.dismiss();
  }

  private void openFavorites() {
    Location l = getCurrentLocation();
    Intent intent = new Intent();
    intent.setClass(this, FavoritesActivity.class);
    boolean state = clearServiceState();
    // Like map search, favorites only receive the position while simulating.
    if ((simulating == true) && (l != null)) {
      intent.putExtra(getString(R.string.key_iac_review_location), l);
    }
    startActivity(intent);
  }

  private void openTransit() {
    Location l = getCurrentLocation();
    Intent intent = new Intent();
    intent.setClass(this, TransitSelectActivity.class);
    // Transit receives the location whenever one exists, simulated or not.
    if (l != null) {
      intent.putExtra(getString(R.string.key_iac_review_location), l);
    }
    startActivity(intent);
  }

  private void openSettings() {
    Intent intent = new Intent();
    intent.setClass(this, SettingsActivity.class);
    startActivity(intent);
  }

  @Override
  public final boolean isActive() {
    boolean enable = (hasWindowFocus() || (screenOff));
    return enable;
  }

  static void ignoreSelection() {
  }

  /**
   * Only slot 6 is refreshed after the heading type changes, and the choice is persisted whether
   * or not a service exists.
   */
  static void setHeadingType(NearbyActivity activity, int type) {
    if (activity.service != null) {
      HashSet items = new HashSet();
      items.add(6);
      activity.service.setHeadingType(type);
      activity.service.updateItems(items);
    }
    activity.app.setIntPref(activity.getString(R.string.settings_key_heading_type_index), type);
  }

  /**
   * Action 2 saves the location as a favorite and action 3 moves to it as a virtual position; any
   * action clears externalLocation afterwards.
   */
  static void onExternalLocationAction(NearbyActivity activity, int action) {
    switch (action) {
      case 2:
        activity.showSaveFavoriteDialog(activity.externalLocation, activity.externalLocation.getTag(), activity.externalLocation.getLabel());
        break;

      case 3: {
        Location location = new Location(activity.externalLocation);
        location.setProvider(activity.getString(R.string.fake_provider_virtual));
        activity.updateLocation(location);
        break;
      }

      default:
        break;
    }
    activity.externalLocation = null;
  }

  final void showSaveFavoriteDialog(Location l, String name, String placeName) {
    // The location is held in pendingFavorite until a prompt callback for request code 2 saves or
    // drops it.
    pendingFavorite = new SuperLoc(l, name);
    pendingFavorite.setLabel(placeName);
    GenericPromptDialog dialog = new GenericPromptDialog(this, this);
    dialog.setTitle(R.string.dlg_title_save_location_as_favorite);
    dialog.setPromptText(getText(R.string.prompt_name_favorite));
    dialog.setInputText(name);
    dialog.setRequestCode(2);
    // This dialog is not created through showDialog, so the shared dismiss listener is attached
    // here; resumeNeeded makes its focus loss pause the service.
    dialog.setOnDismissListener(dismissListener);
    resumeNeeded = true;
    dialog.show();
  }

  @Override
  public final void onProvider(String provider) {
    String virtualProvider = getString(R.string.fake_provider_virtual);
    String compassProvider = getString(R.string.fake_provider_compass);
    // A change of provider, or any virtual or compass position, resets the throttle so the new
    // position's summaries show at once.
    if ((provider.equals(lastProvider) == false) || (provider.equals(virtualProvider) == true) || (provider.equals(compassProvider) == true)) {
      lastUpdateNanos = 0;
    }
    lastProvider = provider;
  }

  /**
   * Steps the walker index by one, signalling a limit at either end; on success the new distance
   * is applied and spoken.
   */
  final void stepWalkerIndex(boolean positive) {
    int length = walkerOffsets.length;
    int newIndex = positive ? 1 : -1;
    newIndex += walkerIndex;
    if (newIndex < 0) {
      AppHelper.signalLowerLimit();
    }
    else if (newIndex >= length) {
      AppHelper.signalUpperLimit();
    }
    else {
      walkerIndex = newIndex;
      updateWalkerDistance();
      if (service != null) {
        service.speak(GeoUtils.formatDistance(walkerDistance));
      }
    }
  }

  /**
   * Writes each buffered summary to its slot's row; the buffer is not cleared here.
   */
  private void updateSummaries() {
    PlaceNames summary;
    Preference p;
    for (Iterator it = summaryMap.keySet().iterator(); it.hasNext(); ) {
      int index = (Integer) it.next();
      p = prefs[index];
      summary = (PlaceNames) summaryMap.get(index);
      p.setSummary(summary.display);
    }
  }

  private void openUrl(String url) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setType("text/html");
    intent.setData(Uri.parse(url));
    startActivity(intent);
  }

  @Override
  public final void onIncrease() {
    service.interruptSpeech();
    stepRadius(true);
  }

  @Override
  public final void onDecrease() {
    service.interruptSpeech();
    stepRadius(false);
  }

  /**
   * Mirrors the focus-loss branch of onWindowFocusChanged, but never pauses the service.
   */
  @Override
  public final void onForegroundChanged(boolean on) {
    if (on == false) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      boolean screenOn = pm.isScreenOn();
      if (screenOn == true) {
        if (service != null) {
          service.onFocusLost();
        }
      }
      else {
        screenOff = true;
      }
    }
  }

  /**
   * Each slot is listed with a tick when its row is currently on the screen; the same shown array
   * is handed to both the choice and cancel listeners.
   */
  private Dialog createPreferenceChooserDialog() {
    Dialog dialog;
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    PreferenceScreen ps = getPreferenceScreen();
    CharSequence[] items = new CharSequence[prefs.length];
    boolean[] shown = new boolean[prefs.length];
    for (int i = 0; i < prefs.length; i++) {
      Preference p = prefs[i];
      items[i] = p.getTitle();
      Preference needle = ps.findPreference(p.getKey());
      shown[i] = (needle != null) ? true : false;
    }
    // Multi-choice rows follow slot order, so row i is slot i.
    b.setMultiChoiceItems(items, shown, new ShowHideChoiceListener(this, shown));
    b.setOnCancelListener(new ShowHideCancelListener(this, shown, ps));
    dialog = b.create();
    return dialog;
  }

  /**
   * Counts visible rows minus one for the show/hide row itself; with 13 rows on the screen the
   * summary reads 12 out of 19.
   */
  final void updatePreferenceCount() {
    int current = getPreferenceScreen().getPreferenceCount();
    current--;
    int total = prefs.length;
    Preference showHide = getPreferenceScreen().findPreference(getString(R.string.loc_key_show_hide));
    showHide.setSummary(new StringBuilder(String.valueOf(Integer.toString(current))).append(" ").append(getString(R.string.out_of)).append(" ").append(Integer.toString(total)).toString());
  }

  /**
   * Maps a visible row position to its slot by matching keys, returning -1 for rows that are not
   * slots, such as the show/hide row.
   */
  private int findPreferenceIndex(int pos) {
    PreferenceScreen ps = getPreferenceScreen();
    Preference p = ps.getPreference(pos);
    int foundPos = 0;
    while (foundPos < prefs.length) {
      if (prefs[foundPos].getKey().equals(p.getKey())) {
        break;
      }
      foundPos++;
    }
    if (foundPos == prefs.length) {
      foundPos = -1;
    }
    return foundPos;
  }

  /**
   * Uses the larger of the walker step and the saved radius, truncated to whole meters: a 1609.3 m
   * step with a 500 m radius gives 1609.
   */
  private void applyNavigationRadius() {
    if (service != null) {
      int radius = (int) Math.max(walkerDistance, app.getRadiusDistance());
      service.setRadius(radius);
    }
  }

  /**
   * Offers 1 to 8 and checks the current count, shifted to a zero-based row; the service must
   * exist when this dialog is created.
   */
  private Dialog createNumPoisDialog() {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    int limit = 8;
    String[] items = new String[limit];
    for (int i = 0; i < items.length; i++) {
      items[i] = Integer.toString(i + 1);
    }
    b.setTitle(R.string.dlg_title_num_pois);
    b.setSingleChoiceItems(items, service.getNumPoisPerLocation() - 1, new NumPoisListener(this));
    return b.create();
  }
}
