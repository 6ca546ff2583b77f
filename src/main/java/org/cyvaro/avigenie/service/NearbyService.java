/*
 * Runs as a bound, sticky Android service that turns location updates and orientation-sensor
 * readings into spoken or notified descriptions of nearby roads and places. Location histories are
 * posted to the static handler, and handleLocationHistory passes them on, unless updates are
 * paused or compass mode is active, to dispatchLocation. dispatchLocation tells each
 * NearbyListener the provider and hands the fix to the GuidanceManager, whose results come back
 * through onData and are turned into speech for the selected field ids. Orientation readings drive
 * two pose-gated modes, compass and geobeam, each switched on and off only after repeated matching
 * readings. Most operations are static helpers taking the service instance, and they share the
 * listener list, pause count and mode flags.
 */
package org.cyvaro.avigenie.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.ToneGenerator;
import org.cyvaro.avigenie.activity.NearbyActivity;
import org.cyvaro.avigenie.callback.StringCallback;
import org.cyvaro.avigenie.guidance.DisplayListener;
import org.cyvaro.avigenie.guidance.GuidanceManager;
import org.cyvaro.avigenie.guidance.PlaceNames;
import org.cyvaro.avigenie.guidance.LocationSnapshot;
import org.cyvaro.avigenie.location.LocationCallback;
import org.cyvaro.avigenie.location.LocationHistory;
import org.cyvaro.avigenie.location.LocationSource;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.util.GeoUtils;
import org.cyvaro.nearbyonline.R;

public class NearbyService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
		StringCallback, DisplayListener, LocationCallback {
	
	private final String tag = "NearbyService";
	/**
	 * Static, so one handler is shared by every instance; onCreate replaces it, and resumeUpdates
	 * posts through it without going through an instance.
	 */
	static Handler handler = null;
	
	private final SensorEventListener sensorListener;
	private final IBinder binder;
	GuidanceManager locator = null;
	
	private NotificationManager notificationManager;
	AVIGenieApplication app = null;
	private final int notificationId = R.id.nearby_service_id;
	/**
	 * Field ids, as Integer keys, whose speech buildSpeech keeps. setSelectedIds replaces the set
	 * itself, so later changes to the caller's set show up here.
	 */
	HashSet selectedIds = new HashSet();
	/**
	 * Nesting depth of pauseUpdates calls; updates flow only at zero, so two pauses need two
	 * resumes.
	 */
	int pauseCount = 0;
	private boolean suppressed = false;
	
	boolean geoRegistered = false;
	PowerManager.WakeLock wakeLock;
	boolean mapEnabled = true;
	ArrayList listeners = null;
	
	TelephonyManager telephony = null;
	PhoneStateListener phoneListener = null;
	int callState = TelephonyManager.CALL_STATE_IDLE;
	
	BroadcastReceiver connectivityReceiver;
	ConnectivityManager connectivity = null;
	
	SensorManager sensorManager = null;
	boolean compassMode = false;
	boolean geobeamMode = false;
	
	boolean compassActive = false;
	boolean geobeamActive;
	
	boolean sensorCheck = true;

	/**
	 * Chooses the queued message in handleOrientation: 2 selects the fair-compass text, and any
	 * other value selects the shake text.
	 */
	int fixQuality = -1;
	/**
	 * While true, handleOrientation speaks the queued message once a listener is active and 20
	 * seconds have passed since lastMessageTime, then clears it.
	 */
	boolean pendingFairMessage = false;
	boolean shakeMessageShown = false;
	long lastMessageTime = 0;
	/**
	 * Counts consecutive compass readings within 10 degrees of lastBearing; updateBearing fires
	 * only when it reaches exactly 4.
	 */
	int stableBearingCount = 0;
	
	boolean sensorsRegistered;
	float lastBearing;
	
	/**
	 * Hit and miss counters give each mode hysteresis: four hits switch a mode on and four misses
	 * switch it off (see handleOrientation).
	 */
	int compassHits = 0;
	int compassMisses = 0;
	int geoHits = 0;
	int geoMisses = 0;
	
	/**
	 * Counts setCompassActive attempts while the compass is waiting to engage; listeners are
	 * polled only on every eighth attempt.
	 */
	private int compassTicks = 0;
	/**
	 * When set, compass bearings replace the bearing of the current fix and are dispatched as
	 * locations; it is cleared whenever compass mode shuts off.
	 */
	boolean bearingOverride = false;
	private boolean geobeamSilent;
	
	boolean oldOrientation = false;
	
	boolean connected;
	
	private boolean selfVoicing = false;
	
	/**
	 * Creates the sensor listener, connectivity receiver and binder here, before onCreate, so the
	 * final fields are set and each helper holds this service; system services are not fetched
	 * until onCreate.
	 */
	public NearbyService() {
		sensorListener = new SensorHandler(this);
		connectivityReceiver = new ConnectivityReceiver(this);
		
		binder = new NearbyController(this);
	}
	
	//////////////////////////////////////////////////////
	///////////////// Service Methods ///////////////////
	//////////////////////////////////////////////////////	
	@Override
	public void onCreate() {	
		
		listeners = new ArrayList();
	
		app = (AVIGenieApplication)getApplicationContext();
		PowerManager powerMgr = (PowerManager)getSystemService(POWER_SERVICE);
		// The lock is not reference counted, so one release undoes any number of acquires, and
		// startUpdates and resumeUpdates may acquire it repeatedly without pairing.
		wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		wakeLock.setReferenceCounted(false);
		
		telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new CallStateListener(this);
		// Seeds callState so speech and mode gating work before the first call-state callback
		// arrives.
		callState = telephony.getCallState();
		
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		handler = new MessageHandler(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Creates the channel with id tag that buildNotification posts to; on Android 8 and later
		// the channel must exist before a notification shows.
		notificationManager.createNotificationChannel(new NotificationChannel(tag, getText(R.string.nearby_service_label), NotificationManager.IMPORTANCE_LOW));
		
		connectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// No active network yields null, which counts as disconnected; later changes arrive
		// through the receiver registered below.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if(info != null) {
			connected = info.isConnected();
		}
		else {
			connected = false;
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);

		// Each speech call carries an utterance id, so onUtteranceStarted and onUtteranceFinished
		// can tell geobeam speech (id 2) from ordinary speech (id 1).
		voiceParams = new HashMap();
		voiceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speechUtteranceId);
		geobeamVoiceParams = new HashMap();
		geobeamVoiceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, geobeamUtteranceId);
		
		app.addListener(this);
		selfVoicing = app.getBooleanPref(getResources().getString(R.string.settings_key_self_voicing));
		oldOrientation = app.getBooleanPref(getResources().getString(R.string.settings_key_old_orientation));
		app.getPrefs().registerOnSharedPreferenceChangeListener(this);
		
		// GuidanceManager receives this service as its listener, so its results come back through
		// onData.
		locator = new GuidanceManager(getApplicationContext(), this);
		locator.start();
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Fills pitchTable with a geometric scale: entry i is 150 * 1.09^i, so entry 0 is 150,
		// entry 1 is 163.5, and each step raises the pitch about 9 percent.
		float pitch = 150f;
		for(int i = 0; i < bufferSize; i++) {
			pitchTable[i] = pitch;
			pitch *= 1.090f; 
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is ignored.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters callbacks and listeners before shutting guidance down and nulling locator,
		// so no callback should reach a null locator.
		unregisterReceiver(connectivityReceiver);
		
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		app.removeListener(this);
		app.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
		
		setGeoRegistered(false);
		setSensorsEnabled(false);
		locator.shutdown();
		locator = null;
				
		clearNotification();
		stopForeground(true);
		// Releases the lock whatever its state, since it is not reference counted.
		wakeLock.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	//////////////////////////////////////////////////////
	///////////////// Service API ///////////////////////
	//////////////////////////////////////////////////////
		
	final void setGeoRegistered(boolean toggle) {
		// Idempotent: geoRegistered guards against adding or removing this callback twice on the
		// shared LocationSource.
		LocationSource source = app.getLocator();
		if(toggle) {
			if(!geoRegistered) {
				source.addCallback(this);
				geoRegistered = true;
			}
		}
		else if(!toggle) {
			if(geoRegistered) {
				source.removeCallback(this);
				geoRegistered = false;
			}
		}
	}
			
	/**
	 * Tapping the notification brings NearbyActivity forward and reuses an existing instance
	 * instead of stacking a new one.
	 */
	private Notification buildNotification(String text) {
		Intent notificationIntent = new Intent(this, NearbyActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		CharSequence contentTitle = getText(R.string.nearby_service_label);
		return new Notification.Builder(this, tag).setSmallIcon(R.drawable.icon).setTicker(text).setWhen(System.currentTimeMillis())
				.setContentTitle(contentTitle).setContentText(text).setContentIntent(contentIntent).build();
	}
	
	private void showNotification(String text) {
		// Reuses one notification id, so each call replaces the previous text instead of adding a
		// notification; startForeground uses the same id.
		notificationManager.notify(R.id.nearby_service_id, buildNotification(text));
	}
	
	@Override
	public final void onLocationUpdate(LocationHistory history) {
		// Runs on the location source's calling thread, so the history is handed to the handler as
		// message 1 instead of being processed here.
		Message message = handler.obtainMessage(1, history);
		handler.sendMessage(message);
	}
	
	/**
	 * Drops the update while paused and while the compass is active; during compass mode, fixes
	 * reach dispatchLocation only through updateBearing or direct calls.
	 */
	static void handleLocationHistory(NearbyService service, LocationHistory history) {
		if(service.pauseCount == 0) {
			Location location = history.getCurrent();
			if(!service.compassActive) {
				service.dispatchLocation(location, false);
			}
		}
	}
	
	/**
	 * Each call deepens the pause; speech stops and the wake lock is dropped on every call, not
	 * only the first.
	 */
	static void pauseUpdates(NearbyService service) {
		service.pauseCount++;
		service.app.stopSpeech();
		service.wakeLock.release();
	}
	
	/**
	 * Decrements but never below zero; at zero it reacquires the wake lock, even if updates were
	 * never paused, and replays the last history. Example: after two pauses, the first resume
	 * leaves pauseCount at 1 and does nothing else.
	 */
	static void resumeUpdates(NearbyService service) {
		if(service.pauseCount != 0) {
			service.pauseCount--;
		}
		if(service.pauseCount == 0) {
			service.wakeLock.acquire();
			// replay the last known location once updates resume, if there is one yet
			LocationHistory history = service.app.getLocator().getLocation();
			if(history.getCurrent() != null) {
				Message message = handler.obtainMessage(1, history);
				handler.sendMessage(message);
			}
		}
	}
	
	static boolean isPaused(NearbyService service) {
		return service.pauseCount != 0;
	}
	
	static void setTarget(NearbyService service, SuperLoc target) {
		service.locator.setDestination(target);
	}
	
	/**
	 * Duplicates are ignored, so a listener added twice is notified once and removed by a single
	 * call.
	 */
	static void addListener(NearbyService service, NearbyListener listener) {
		if(!service.listeners.contains(listener)) {
			service.listeners.add(listener);
		}
	}
	
	static void removeListener(NearbyService service, NearbyListener listener) {
		if(service.listeners.contains(listener)) {
			service.listeners.remove(listener);
		}
	}
	
	/**
	 * Does nothing while paused. The sensor mode flags are reread from preferences here, and
	 * sensors are only ever enabled, never disabled, by this call.
	 */
	static void startUpdates(NearbyService service) {
		if(service.pauseCount == 0) {
			service.wakeLock.acquire();
			service.setGeoRegistered(true);
			service.compassMode = service.app.getBooleanPref(service.getResources()
					.getString(R.string.settings_key_compass_mode));
			service.geobeamMode = service.app.getBooleanPref(service.getResources()
					.getString(R.string.settings_key_geobeam_mode));
			if(service.compassMode || service.geobeamMode) {
				service.setSensorsEnabled(true);
			}
			// Promotes the service to the foreground with an empty notification under the shared
			// id, which later speech text replaces.
			service.startForeground(R.id.nearby_service_id, service.buildNotification(""));
		}
	}
	
	/**
	 * Returns null if guidance has no snapshot or the snapshot has no address; otherwise joins
	 * address field 6 with field 5, formatted as a place name under the name prefix.
	 */
	static String describePosition(NearbyService service) {
		String text = null;
		LocationSnapshot info = service.locator.getCurrentState();
		if(info != null) {
			if(info.hasAddress) {
				text = String.format("%s %s", info.addressFields[6],
						AppHelper.applyPrefix(AppHelper.getNamePrefix(), AppHelper.formatPlaceName(info.addressFields[5])));
			}
		}
		return text;
	}
		
	/**
	 * Returns an independent copy, so callers may change the bearing or other values without
	 * touching GuidanceManager's own fix; it is null while suppressed or before any fix.
	 */
	final Location getLocationCopy() {
		Location location = null;
		if(!suppressed) {
			location = locator.getLocation();
			if(location != null) {
				location = new Location(location);
			}
		}
		return location;
	}
		
	final void clearNotification() {
		showNotification("");
		notificationManager.cancel(R.id.nearby_service_id);
	}
	
	static void forwardLocation(NearbyService service, Location location, boolean followRoads) {
		service.dispatchLocation(location, followRoads);
	}
			
	/**
	 * Registers all three sensors at 50000 microseconds between events (about 20 per second), and
	 * only when the device has every one; otherwise sensorsRegistered stays false and
	 * handleOrientation ignores readings.
	 */
	final void setSensorsEnabled(boolean toggle) {
		if(toggle) {
			if(!sensorsRegistered) {
				Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				Sensor orient = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				if(mag != null && accel != null && orient != null) {
					sensorManager.registerListener(sensorListener, mag, 50000);
					sensorManager.registerListener(sensorListener, accel, 50000);
					sensorManager.registerListener(sensorListener, orient, 50000);
					sensorsRegistered = true;
				}
			}
		}
		else if(sensorsRegistered) {
			// Unregistering without a sensor removes the listener from all three sensors at once.
			sensorManager.unregisterListener(sensorListener);
			sensorsRegistered = false;
		}
	}
	
	/**
	 * With bearingOverride set, this sends the current fix again with its bearing set to the
	 * compass azimuth, after cutting speech and a 50 ms vibration.
	 */
	private void updateBearing(float bearing) {
		if(bearingOverride) {
			Location location = getLocationCopy();
			if(location != null) {
				location = new Location(location);
				location.setBearing(bearing);
				app.stopSpeech();
				AppHelper.vibrate(50L);
				dispatchLocation(location, false);
			}
		}
		else {
			Iterator iter = listeners.iterator();
			while(iter.hasNext()) {
				iter.next();
			}
		}
	}
	
	static void stopCompass(NearbyService service) {
		service.setCompassActive(false, 0.0f);
	}
	
	/**
	 * Engaging needs the compass off, nothing suppressed, no call in progress and a ready
	 * listener; readiness is checked only on every eighth attempt, so steady upright readings
	 * bring the compass on at the eighth call at the earliest.
	 */
	private void setCompassActive(boolean toggle, float bearing) {
		if(toggle) {
			if(!compassActive && !suppressed) {
				boolean listenerReady = false;
				if(callState == TelephonyManager.CALL_STATE_IDLE) {
					if(++compassTicks % 8 == 0) {
						Iterator iter = listeners.iterator();
						while(iter.hasNext()) {
							if(((NearbyListener)iter.next()).isReady()) {
								listenerReady = true;
								break;
							}
						}
					}
				}
				if(listenerReady) {											
					compassActive = true;
					app.stopSpeech();
					AppHelper.playRaw(this, R.raw.compass_on);
					// In override mode, field ids 6 and 9 are selected in GuidanceManager before
					// compass mode starts.
					if(bearingOverride) {
						HashSet ids = new HashSet();
						ids.add(6);
						ids.add(9);
						setSelected(ids);
					}
					locator.setCompassMode(true);
					// Pushes the starting azimuth immediately instead of waiting for four stable
					// readings.
					updateBearing(bearing);
				}
			}
		}
		else if(compassActive) {
			app.stopSpeech();
			locator.setCompassMode(false);
			stopCompassListeners();
			compassActive = false;
			compassTicks = 0;
			bearingOverride = false;
			AppHelper.playRaw(this, R.raw.compass_off);
		}
	}
	
	private void stopCompassListeners() {	
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) {
			((NearbyListener)iter.next()).reset();
		}
	}
	
	static void enableBearingOverride(NearbyService service) {
		service.bearingOverride = true;
	}
	
	/**
	 * Stops the compass when it is active and always asks geobeam to stop, which does nothing when
	 * geobeam is already off.
	 */
	final void stopModes() {
		if(compassActive) {
			setCompassActive(false, 0.0f);
		}
		setGeobeamActive(false, false);
	}
	
	/**
	 * Every listener hears the provider name before GuidanceManager processes the fix; the results
	 * return later through onData. The method always returns true.
	 */
	private boolean dispatchLocation(Location location, boolean followRoads) {
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) {
			NearbyListener listener = (NearbyListener)iter.next();
			listener.onProvider(location.getProvider());
		}
		
		locator.processLocation(location, followRoads);
		return true;
	}
	
	static void setCoordinateFormat(NearbyService service, boolean minutes, int decimals) {
		service.locator.setCoordinateFormat(minutes, decimals);
	}
	
	static void stopSpeech(NearbyService service) {
		service.app.stopSpeech();
	}
	
	
	//////////////////////////////////////////////////////
	///////////////// Settings Methods //////////////////
    //////////////////////////////////////////////////////
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		if(key == null) return; // a cleared preferences file reports a null key
		if(key.equals(getString(R.string.settings_key_self_voicing))) {
			selfVoicing = app.getBooleanPref(key);
			if(selfVoicing) {
				clearNotification();
			}	
		}
		else if(key.equals(getString(R.string.settings_key_compass_mode))) {
			compassMode = app.getBooleanPref(key);
		}
		else if(key.equals(getString(R.string.settings_key_geobeam_mode))) {
			geobeamMode = app.getBooleanPref(key);
		}
		else if(key.equals(getString(R.string.settings_key_old_orientation))) {
			oldOrientation = app.getBooleanPref(key);
		}
		else if(key.equals(getString(R.string.settings_key_rg_provider))) {
			// A change to this provider setting reprocesses the current fix so the results reflect
			// it at once.
			Location location = getLocationCopy();
			if(location != null) {
				dispatchLocation(location, false);
			}
		}
		// After any key, sensors stay enabled only if compass or geobeam mode is on. Turning both
		// off shuts an active compass down inline, without stopping speech, and stops geobeam.
		boolean useSensors = compassMode;
		useSensors = compassMode || geobeamMode;			
		setSensorsEnabled(useSensors);
		if(!useSensors) {
			if(compassActive) {
				locator.setCompassMode(false);
				stopCompassListeners();
				compassActive = false;
				compassTicks = 0;
				bearingOverride = false;
				AppHelper.playRaw(this, R.raw.compass_off);
			}
			if(geobeamActive) {
				setGeobeamActive(false, false);
			}
		}
	}
	
	static void setHeadingFormat(NearbyService service, int format) {
		service.locator.setHeadingFormat(format);
	}
	
	//////////////////////////////////////////////////////
	/////////////// SpeechSynth Methods /////////////////
	//////////////////////////////////////////////////////
			
	@Override
	public final void onData(LinkedHashMap currentMap, long fixTime) {
		
		// Listeners receive every update, while speech follows only when mapEnabled is set.
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) {
			((NearbyListener)iter.next()).onData(currentMap, fixTime);
		}
		if(mapEnabled) {
			speakChanges(currentMap);
		}
	}
	
	static void announce(NearbyService service, LinkedHashMap currentMap) {
		service.speakChanges(currentMap);
	}
	
	private final int bufferSize = 30;
	float[] pitchTable = new float[bufferSize];
	int distanceScale = 0;
	
	private void speakChanges(LinkedHashMap currentMap) {	
		// Nothing is spoken while the phone is ringing or a call is active.
		if(callState != TelephonyManager.CALL_STATE_IDLE) return;
		app.isSpeaking();
		
		Integer roadId = Integer.valueOf(10);
		Integer placeId = Integer.valueOf(11);
		LinkedHashMap nearby = new LinkedHashMap();
		LinkedHashMap distances = new LinkedHashMap();
		// Works on a shallow clone, so removing the road and place entries leaves the caller's map
		// intact.
		LinkedHashMap changes = (LinkedHashMap)currentMap.clone();
		
		boolean nearbyChanges = false;
		// Road (10) and place (11) entries are split off only when at least one has non-empty
		// speech; otherwise they stay in changes and are spoken in map order.
		if((changes.containsKey(roadId) && ((PlaceNames)changes.get(roadId)).speech.length() > 0) ||
				(changes.containsKey(placeId) && ((PlaceNames)changes.get(placeId)).speech.length() > 0)) {
			nearbyChanges = true;
		}
		
		// road and place names are spoken after the other changes
		if(nearbyChanges) {		
			PlaceNames names = (PlaceNames)changes.get(roadId);
			if(names != null) {
				nearby.put(roadId, names);
				changes.remove(roadId);
			}
			
			names = (PlaceNames)changes.get(placeId);
			if(names != null) {
				nearby.put(placeId, names);
				changes.remove(placeId);
			}
		}	
		
		// Two separate speak calls, so the nearby names form a second utterance under the same id.
		String speech = buildSpeech(changes);
		if(speech.length() > 0) {
			speak(speech);
		}
		if(nearbyChanges) {
			speech = buildSpeech(nearby);
			if(speech.length() > 0) {
				speak(speech);
			}
		}
	}	
	
	static String describeChanges(NearbyService service, LinkedHashMap changes) {
		return service.buildSpeech(changes);
	}
	
	/**
	 * Walks the map in insertion order, keeps only ids in selectedIds with non-empty speech, and
	 * joins them with single spaces, trimming the trailing one. Example: with ids 1, 2 and 4
	 * selected and speech A, empty and B, the result is "A B"; with nothing selected it is an
	 * empty string.
	 */
	private String buildSpeech(LinkedHashMap changes) {
		StringBuilder sb = new StringBuilder(80);
		Iterator changeIter = changes.keySet().iterator();
		while(changeIter.hasNext()) {
			int index = ((Integer)changeIter.next()).intValue();
			if(selectedIds.contains(Integer.valueOf(index))) {
				if(((PlaceNames)changes.get(Integer.valueOf(index))).speech.length() > 0) {
					sb.append(((PlaceNames)changes.get(Integer.valueOf(index))).speech);
					sb.append(' ');
				}
			}
		}
		if(sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
	
	static void setSelectedIds(NearbyService service, HashSet ids) {
		// Stores the given set itself and passes it to GuidanceManager as its filter.
		service.selectedIds = ids;
		service.locator.setFilter(ids);
	}
	
	static HashSet getSelectedIds(NearbyService service) {
		// Returns a copy, so callers cannot change the selection through it.
		return new HashSet(service.selectedIds);
	}
	
	static void selectFields(NearbyService service, HashSet ids) {
		service.setSelected(ids);
	}
	
	private void setSelected(HashSet ids) {
		locator.resetFields(ids);
	}
	
	static void stopGeobeam(NearbyService service) {
		service.setGeobeamActive(false, false);
	}
	
	/**
	 * Every listener is asked canStart with no early exit, and any true enables geobeam while no
	 * call is in progress. soundless, set from a flat pose, skips the on and off sounds and the
	 * extra dispatch of the current fix.
	 */
	private void setGeobeamActive(boolean toggle, boolean soundless) {
		if(toggle) {
			if(!geobeamActive) {
				boolean listenerReady = false;
				if(callState == TelephonyManager.CALL_STATE_IDLE) {
					Iterator iter = listeners.iterator();
					while(iter.hasNext()) {
						if(((NearbyListener)iter.next()).canStart(soundless)) {
							listenerReady = true;
						}
					}
				}
				if(listenerReady) {	
					geobeamActive = true;
					geobeamSilent = soundless;
					// Fake providers are switched on before listeners learn the mode and before
					// the current fix is dispatched again.
					locator.setFakeProviders(true, soundless);
					Iterator iter = listeners.iterator();
					while(iter.hasNext()) {
						((NearbyListener)iter.next()).setGeobeam(geobeamSilent);
					}
					if(!geobeamSilent) {
						AppHelper.playRaw(this, R.raw.geobeam_on);
					}
					Location location = getLocationCopy();
					if(!geobeamSilent && location != null) {
						dispatchLocation(location, false);
					}
				}
			}
		}
		else if(geobeamActive) {
			// geobeamSpeaking tracks only utterances with id "2", which only geobeam announcements use.
			// So only geobeam speech is cut here.
			if(geobeamSpeaking) {
				app.stopSpeech();
			}
			Iterator iter = listeners.iterator();
			while(iter.hasNext()) {
				((NearbyListener)iter.next()).stop();
			}
			locator.setFakeProviders(false, false);	
			if(!geobeamSilent) {
				AppHelper.playRaw(this, R.raw.geobeam_off);
			}
			Location location = getLocationCopy();
			if(!geobeamSilent && location != null) {
				dispatchLocation(location, false);
			}
			geobeamActive = false;
			geobeamSilent = false;
		}
	}

	/**
	 * Utterance parameter maps built in onCreate; they are null before it runs.
	 */
	private HashMap voiceParams = null;
	HashMap geobeamVoiceParams = null;
	private final String speechUtteranceId = "1";
	private final String geobeamUtteranceId = "2";
	
	private boolean geobeamSpeaking = false;
	/**
	 * The last geobeam text spoken and the last time the pointing stayed on target; together they
	 * stop the same distance text from repeating.
	 */
	String lastSpoken = null;
	long lastSpokenTime = 0;
	
	static boolean speakText(NearbyService service, String speech) {
		return service.speak(speech);
	}
	
	private boolean speak(String speech) {
		return speakWith(speech, voiceParams);
	}
	
	/**
	 * When self-voicing is off, the text goes to the notification and false is returned; otherwise
	 * the application speaks it with these params and its result is returned.
	 */
	private boolean speakWith(String speech, HashMap params) {
		boolean result = false;
		if(!selfVoicing) {
			showNotification(speech);
		}
		else {
			result = app.speak(speech, params);
		}
		return result;
	}
	
	/**
	 * Ringing or an active call, that is any state other than idle, shuts down both compass and
	 * geobeam modes.
	 */
	static void handleCallState(NearbyService service, int state) {
		if(state != TelephonyManager.CALL_STATE_IDLE) {
			service.stopModes();
			service.setGeobeamActive(false, false);
		}
	}
	
	/**
	 * Ignores readings unless sensors are registered. Upright means pitch between -120 and -60
	 * degrees; sideways means pitch within 25 degrees of level with roll between -115 and -65;
	 * flat means both within 25. Example: pitch -90 is upright, and pitch 10 with roll -90 is
	 * sideways.
	 */
	static void handleOrientation(NearbyService service, float[] values) {
		if(service.sensorsRegistered) {
			if(service.sensorCheck) {
				// values are azimuth, pitch and roll
				boolean upright = values[1] >= -120.0f && values[1] <= -60.0f;
				float pitch = Math.abs(values[1]);
				boolean sideways = pitch <= 25.0f && values[2] >= -115.0 && values[2] <= -65.0f;
				boolean flat;
				if(pitch <= 25.0f && Math.abs(values[2]) <= 25.0f) {
					flat = true;
				}
				else {
					flat = false;
				}
				// Hits accumulate while upright and misses otherwise, and each counter is reset
				// only by the other side, so hits need not be consecutive. Once hits reach 4,
				// every upright reading tries to engage the compass, and the fourth miss
				// disengages it and clears hits.
				if(service.compassMode) {
					if(upright) {
						service.compassHits++;
						if(service.compassHits >= 4) {
							service.setCompassActive(true, values[0]);
							service.compassMisses = 0;
							float bearing = values[0];
							float delta = Math.abs(bearing - service.lastBearing);
							// A jump of more than 10 degrees restarts the stability run from this
							// bearing. Example: with count 0 and lastBearing 100, readings of 104,
							// 105, 103 and 104 reach count 4 with delta 4, so 104 is sent and
							// stored; the count then passes 4, and nothing more fires until the
							// next jump.
							if(delta > 10.0f) {
								service.stableBearingCount = 0;
								service.lastBearing = bearing;
							}
							else {
								service.stableBearingCount++;
								if(service.stableBearingCount == 4 && delta >= 3.0f) {
									service.updateBearing(bearing);
									service.lastBearing = bearing;
								}
							}
						}
					}
					else {
						service.compassMisses++;
						if(service.compassMisses == 4) {
							service.setCompassActive(false, 0.0f);
							service.compassHits = 0;
						}
					}
				}
				// Geobeam counts a hit when the device is held sideways or flat; a flat pose
				// switches geobeam on soundless.
				if(service.geobeamMode) {
					if(!sideways && !flat) {
						service.geoMisses++;
						if(service.geoMisses == 4) {
							service.setGeobeamActive(false, false);
							service.geoHits = 0;
						}
					}
					else {
						service.geoHits++;
						if(service.geoHits >= 4) {
							service.setGeobeamActive(true, flat);
							if(service.geobeamActive) {
								float bearing = values[0];
								Location location = service.getLocationCopy();
								SuperLoc target = null;
								if(location != null) {
									// Sideways pointing looks for a place along the bearing; a
									// flat pose uses the destination, or the nearest location when
									// no destination is set.
									if(!flat) {
										Place entry = service.locator.findPlaceForBearing(bearing);
										if(entry != null) {
											target = new SuperLoc(entry.getLocation());
											target.setTag(entry.getName());
										}
									}
									else {
										target = service.locator.getDestination();
										if(target == null) {
											target = service.locator.getNearestLocation();
										}
									}
									if(target != null) {
										// announce only while pointing within a few degrees of the target
										if(GeoUtils.angleDifference(GeoUtils.normalizeAngle(bearing),
												GeoUtils.normalizeAngle(location.bearingTo(target))) <= 4.0f) {
											float distance = location.distanceTo(target);
											AppHelper.vibrate(50L);
											StringBuilder sb = new StringBuilder();
											if(target.getTag() != null) {
												sb.append(target.getTag()).append(' ');
											}
											String text = sb.append(GeoUtils.formatDistance(distance)).toString();
											if(service.lastSpoken == null || !service.lastSpoken.equals(text)) {
												service.app.stopSpeech();
												// Picks a pitch from pitchTable: nearer targets
												// get higher entries. With distanceScale 300 each
												// step is 10 m, so 45 m rounds to 5 and picks entry
												// 24, and 290 m or more picks entry 0. The min keeps
												// the index within 0..29, since distanceTo is never
												// negative.
												int index = 29 - Math.min(Math.round(distance / (service.distanceScale / 30.0f)), 29);
												AppHelper.playSamples(ToneGenerator.generate(service.pitchTable[index], 0.03f, -12.0f));
												service.speakWith(text, service.geobeamVoiceParams);
												service.lastSpoken = text;
											}
											service.lastSpokenTime = System.currentTimeMillis();
										}
										else if(System.currentTimeMillis() - service.lastSpokenTime >= 2000L) {
											service.lastSpoken = null;
										}
									}
								}
							}
							// Reaching 4 hits clears the miss count, so isolated off-pose readings
							// do not build up toward shutdown.
							service.geoMisses = 0;
						}
					}
				}
			}
			// The queued fair or shake message is spoken at most once per 20 seconds and only
			// while some listener is active, and it marks the shake message as shown.
			if(service.pendingFairMessage && service.hasActiveListener()) {
				long now = System.currentTimeMillis();
				if(now - service.lastMessageTime >= 20000L) {
					service.speak(service.fixQuality == 2
							? service.getResources().getString(R.string.compass_fair)
							: service.getResources().getString(R.string.compass_shake));
					service.lastMessageTime = now;
					service.pendingFairMessage = false;
					service.shakeMessageShown = true;
				}
			}
		}
	}
	
	/**
	 * Asks every listener without stopping early and returns true if any of them is active.
	 */
	final boolean hasActiveListener() {
		boolean active = false;
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) {
			if(((NearbyListener)iter.next()).isActive()) {
				active = true;
			}
		}
		return active;
	}
	
	static void setRadius(NearbyService service, int radius) {
		service.locator.setSearchRadius(radius);
	}
	
	static int getRadius(NearbyService service) {
		return service.locator.getRadius();
	}
	
	static void setShowDistance(NearbyService service, boolean value) {
		service.locator.setShowDistance(value);
	}
	
	static boolean isShowDistance(NearbyService service) {
		return service.locator.isShowDistance();
	}
	
	static LocationSnapshot getPositionInfo(NearbyService service) {
		return service.locator.getCurrentState();
	}
	
	final boolean isSelfVoicing() { return selfVoicing; }
	final void setSelfVoicing(boolean toggle) { selfVoicing = toggle; }

	@Override
	public final void onUtteranceStarted(String utteranceId) {
		// Only the geobeam utterance id changes the geobeamSpeaking flag; ordinary speech uses id "1".
		if(utteranceId.equals(geobeamUtteranceId)) {
			geobeamSpeaking = true;
		}
	}

	@Override
	public final void onUtteranceFinished(String utteranceId) {
		if(utteranceId.equals(geobeamUtteranceId)) {
			geobeamSpeaking = false;
		}
	}

	final void setClockFace(boolean value) {
		locator.setClockFace(value);
	}
	
	public final boolean isClockFace() {
		return locator.isClockFace();
	}
	
	final Place getNearestPlace() {
		return locator.getNearestPlace();
	}
	
	final void setPlacesPerLocation(int count) {
		locator.setPlacesPerLocation(count);
	}
	
	final int getPlacesPerLocation() {
		return locator.getPlacesPerLocation();
	}
	
	final void setDetailedTransit(boolean value) {
		locator.setDetailedTransit(value);
	}
	
	final boolean isDetailedTransit() {
		return locator.isDetailedTransit();
	}
	
	final void setNearbyPlaces(boolean value) {
		locator.setNearbyPlaces(value);
	}
	
	final boolean isNearbyPlaces() {
		return locator.isNearbyPlaces();
	}
	
	final void setNearbyFavorites(boolean value) {
		locator.setNearbyFavorites(value);
	}
	
	final boolean isNearbyFavorites() {
		return locator.isNearbyFavorites();
	}
	
	/**
	 * Plays two tones back to back at 1260 and 1890 (840 and 1260 scaled by 1.5), each generated
	 * with 1/10 as its second argument; ascending puts the lower tone first. It then blocks the
	 * calling thread for 200 ms, and an interrupt only cuts that wait short.
	 */
	public static void playSweep(boolean ascending) {
		int duration = 10;
		float offset = 1.5f;		
		short[] source = ToneGenerator.generate(840f * offset, (1f / duration), -12f);
		short[] dest = ToneGenerator.generate(1260f * offset, (1f / duration), -12f);
		short[] combined = new short[source.length + dest.length];
		if(ascending) {
			System.arraycopy(source, 0, combined, 0, source.length);
			System.arraycopy(dest, 0, combined, source.length, dest.length);
		}
		else {
			System.arraycopy(dest, 0, combined, 0, dest.length);
			System.arraycopy(source, 0, combined, dest.length, source.length);
		}
		AppHelper.playSamples(combined);
		try {
			Thread.sleep(200L);
		}
		catch(InterruptedException e) {}
	}
}
