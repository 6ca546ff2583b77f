/*
 * Turns each location fix into up to nineteen numbered text fields (ids 0–18), each holding a
 * display string and a spoken string, and passes them to a DisplayListener with the fix time.
 * processLocation smooths bearing and speed, sends the fix to a reverse-geocoder thread and a
 * nearby-places worker, then builds the fields that need no pending result. Later results are
 * folded in by the static onGeocodeResult, onNearbyResults and onNearbyFailed methods, which
 * rebuild only the field ids those results affect. Per-field state keeps speech from repeating and
 * spaces it out: the last spoken text in lastSent, throttle timestamps, and the last bearing and
 * coordinates. start must run before processLocation because it creates the provider, search
 * worker, favorites lookup and transit finder; shutdown releases them and clears the snapshot.
 */
package org.cyvaro.avigenie.guidance;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.geocoder.OfflineRoutingProvider;
import org.cyvaro.avigenie.geocoder.OnlineRoutingProvider;
import org.cyvaro.avigenie.poi.DistanceComparator;
import org.cyvaro.avigenie.poi.NearbyTransitFinder;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.poi.FavoritesLookup;
import org.cyvaro.avigenie.poi.GeoPoint;
import org.cyvaro.avigenie.location.CoordinateFormatter;
import org.cyvaro.avigenie.lookup.ReverseGeocoder;
import org.cyvaro.avigenie.util.GeoUtils;
import org.cyvaro.nearbyonline.R;

/**
 * While started, it listens for changes to the include-address and geocoder-provider preferences,
 * and reacts only to those two keys.
 */
public final class GuidanceManager implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private final int updateIntervalMs = 5000;
	/**
	 * Largest gap, in degrees, between a new bearing and the running average before that bearing
	 * is held as a possible new direction; it is also the largest spread allowed among the held
	 * bearings before they are accepted.
	 */
	private final float bearingToleranceDeg = 20.0F;
	private final float highSpeedMps = 75.0F;
	/**
	 * Fixes slower than this add no bearing samples, clear the speed samples, and give no spoken
	 * speed.
	 */
	private final float walkingSpeedMps = 0.44704F;
	/**
	 * movingFast is set when this fix or the previous one is at or above this speed.
	 */
	private float runningSpeedMps = 4.4704F;
	private final int maxBearingSamples = 10;
	private final int minBearingSamples = 3;
	private final int maxSpeedSamples = 8;
	private boolean showDistance = true;
	private final float approachDistanceM = 22.86F;
	/**
	 * The first turn must be farther than this before field 9 builds any text.
	 */
	private final float nearDistanceM = 22.86F;
	/**
	 * Smallest move between GPS fixes sent to the geocoder when the last one sent is between
	 * minFixGapMs and staleFixMs old.
	 */
	private final float stationaryDistanceM = 13.716001F;
	private final long bearingResetMs = 10000L;
	/**
	 * Minimum fix-time gap between spoken speeds, between spoken coordinate differences while
	 * moving fast, and between spoken street distances in field 8.
	 */
	private final long distanceThrottleMs = 20000L;
	private final long addressThrottleMs = 20000L;
	private final long cityThrottleMs = 20000L;
	private final long accuracyThrottleMs = 20000L;
	private final long altitudeThrottleMs = 20000L;
	private final long satelliteThrottleMs = 20000L;
	/**
	 * Minimum fix-time gap between spoken destination distances while on GPS.
	 */
	private final long shortThrottleMs = 5000L;
	private final long minFixGapMs = 4000L;
	private final long staleFixMs = 30000L;

	/**
	 * Zero until setSearchRadius is called; a new nearby search is sent after moving half of this
	 * many metres.
	 */
	private int searchRadius = 0;

	Handler handler = null;

	private final int modeLow = 1;
	private final int modeMedium = 2;
	private final int modeHigh = 4;
	private final int modeMax = 5;

	/**
	 * Null before the first fix and after shutdown; the result methods do nothing while it is
	 * null.
	 */
	LocationSnapshot currentState = null;

	/**
	 * Maps each field id to the text last spoken for it; initCounters seeds all nineteen ids with
	 * "".
	 */
	private HashMap lastSent = new HashMap();
	private String lastHeading = "";
	private int lastHeadingBucket = -1;
	/**
	 * 0 speaks the compass label only, 1 adds degrees, 2 adds a clock position; see field 6 in
	 * buildDisplayFields.
	 */
	private int headingMode = 0;

	private boolean compassMode = false;

	private boolean geobeamMode = false;
	private boolean geobeamSilent = false;

	/**
	 * Field ids built for each kind of event; initSets fills all five sets.
	 */
	private HashSet primaryIds = new HashSet();
	private HashSet secondaryIds = new HashSet();
	HashSet transitIds = new HashSet();
	HashSet addressIds = new HashSet();

	private HashSet compassIds = new HashSet();

	private DisplayListener listener = null;

	AVIGenieApplication app = null;

	private FavoritesLookup favoritesLookup = null;
	private NearbyTransitFinder transitFinder = null;

	private GeocodeThread provider = null;
	/**
	 * Index into providers read from a string preference, so the stored value must parse as 0 or
	 * 1.
	 */
	private int providerIndex = 0;

	private ReverseGeocoder[] providers = new ReverseGeocoder[]
		{
		        new OfflineRoutingProvider(), new OnlineRoutingProvider()
		};

	private LocationWorker searchHelper = null;

	private SuperLoc destination = null;
	/**
	 * Destination distance last spoken by field 12; reset to 0 whenever the destination changes.
	 */
	private float destinationDistance = 0.0F;

	private NearbyTracker placeTracker = null;

	/**
	 * Fix times, in ms, of the last speech for several fields; 0 lets the next eligible fix speak
	 * at once.
	 */
	private long lastSpeedTime = 0L;

	private long lastLocationTime = 0L;

	long lastStreetTime = 0L;

	private long lastLatTime = 0L;
	private long lastLonTime = 0L;
	private long lastAltTime = 0L;
	private long lastAccTime = 0L;
	private long lastSatTime = 0L;

	private long lastDestTime = 0L;

	/**
	 * Fix where the last nearby search was sent; null makes the next permitted search go out
	 * whatever the distance moved.
	 */
	Location lastQueryFix = null;
	/**
	 * Last GPS fix sent to the geocoder; null forces the next fix to be sent.
	 */
	private Location lastProviderFix = null;

	/**
	 * -1 means no bearing has been spoken yet, so the next one is spoken.
	 */
	private float lastBearing = -1.0F;
	/**
	 * bearingSamples holds accepted bearings, up to 10; pendingBearings holds up to 3 bearings
	 * that disagree with them.
	 */
	private ArrayList bearingSamples = new ArrayList();
	private ArrayList pendingBearings = new ArrayList();
	private long lastBearingTime = 0L;
	private ArrayList speedSamples = new ArrayList();

	/**
	 * Formatters whose text was last spoken, used as the base for spoken coordinate differences.
	 */
	private CoordinateFormatter latCoord = null;
	private CoordinateFormatter lonCoord = null;

	private String lastApproachId = "";
	private List lastPlaces = null;

	/**
	 * Turn entries read by field 9, nearest first.
	 */
	private List turns = null;

	private float lastApproachDist = 0.0F;

	private boolean useMinutes = true;
	private int decimals = 3;

	/**
	 * Latest nearby-search results; nearbyFailures counts consecutive failed searches and is reset
	 * by any result.
	 */
	ArrayList nearbyPlaces = null;
	int nearbyFailures = 0;

	private final int maxDisplayFields = 3;
	private volatile long lastSearchTime = 0L;
	/**
	 * List from the last refreshNearby; getNearestPlace takes its first entry.
	 */
	private ArrayList currentPlaces = null;

	private boolean transitEnabled = true;
	private boolean favoritesEnabled = true;
	private boolean placesEnabled = true;

	private HashSet filterSet = new HashSet();

	/**
	 * context must be the AVIGenieApplication instance, or the cast throws. The counters and id
	 * sets are filled here so that field building works before start.
	 */
	public GuidanceManager(Context context, DisplayListener listener)
	{
		this.listener = listener;

		app = (AVIGenieApplication) context;

		turns = new ArrayList();

		initCounters();
		initSets();

		handler = new NearbyMessageHandler(this);

		placeTracker = new NearbyTracker(context);
	}

	public final void start()
	{
		// The listener is registered first and the two preferences are then read directly, so the
		// startup values are taken without waiting for a change event.
		app.getPrefs().registerOnSharedPreferenceChangeListener(this);
		placeTracker.includeAddress = app.getBooleanPref(app.getString(R.string.settings_key_include_address));
		// Integer.valueOf throws if the stored provider value is not numeric.
		providerIndex = Integer.valueOf(app.getStringPref(app.getString(R.string.settings_key_rg_provider)));

		favoritesLookup = new FavoritesLookup();
		favoritesLookup.start(app);

		transitFinder = new NearbyTransitFinder();

		transitFinder.register(app);

		searchHelper = new LocationWorker(this);

		// Comes last because it needs providerIndex; updateProvider calls provider.submit, so
		// processLocation must not run before start.
		rebuildProvider();
	}

	/**
	 * Entry point for each new fix. previousFix keeps the previous fix, and lastFix a new Location
	 * built from this one.
	 */
	public final void processLocation(Location location, boolean followRoads)
	{
		Location fix;
		// The first fix creates a snapshot with eight empty address fields, so field builders can
		// index 0–7 before any geocode result arrives.
		if (currentState == null)
		{
			currentState = new LocationSnapshot();
			currentState.addressFields = (new String[]
				{
				        "", "", "", "", "", "", "", ""
				});
		}

		// Shifts the prior fix down; previousFix is null only on the first fix.
		currentState.previousFix = currentState.lastFix;
		currentState.lastFix = new Location(location);

		// In compass mode the fix is treated as non-GPS, so bearing smoothing is skipped and its
		// samples are cleared.
		if (!compassMode)
			currentState.hasGpsFix = location.getProvider().equals("gps");
		else
			currentState.hasGpsFix = false;

		// Smooth the GPS bearing; a new direction is accepted only once several consistent samples agree
		if (currentState.hasGpsFix)
		{
			fix = currentState.lastFix;

			if (fix.hasBearing())
			{
				// Fixes below walking speed leave both sample lists untouched, so a standing user
				// keeps the last smoothed heading.
				if (fix.getSpeed() >= walkingSpeedMps)
				{
					if (bearingSamples.size() > 0)
					{
						float avgBearing = averageBearing(bearingSamples);
						float diff = GeoUtils.angleDifference(avgBearing, fix.getBearing());
						// Example: average 90°, new bearing 120°, a gap of 30° over 20°, so the
						// bearing is held. Once three held bearings such as 118°, 121° and 125°
						// span under 20°, they replace bearingSamples outright and the heading
						// jumps to the new direction. If they are spread wider, the oldest is
						// dropped as each new one is held.
						if (diff > bearingToleranceDeg)
						{
							addBounded(fix.getBearing(), pendingBearings, minBearingSamples);
							lastBearingTime = fix.getTime();
							if (pendingBearings.size() == minBearingSamples)
							{
								boolean consistent = false;
								int pendingSize = pendingBearings.size();
								if (pendingSize > 0)
								{
									ArrayList list = (ArrayList) pendingBearings.clone();
									Collections.sort(list);
									float first = ((Float) list.get(0)).floatValue();
									float last = ((Float) list.get(pendingSize - 1)).floatValue();
									float spread = GeoUtils.angleDifference(last, first);
									if (spread < bearingToleranceDeg)
										consistent = true;
								}
								if (consistent)
								{
									ArrayList list = (ArrayList) pendingBearings.clone();
									pendingBearings.clear();
									bearingSamples = list;
								}
							}
						}
						else
						{
							// A bearing that agrees with the average discards any held deviation,
							// so isolated outliers never build up to three.
							pendingBearings.clear();
							addBounded(fix.getBearing(), bearingSamples, maxBearingSamples);
							lastBearingTime = fix.getTime();
						}
					}
					else
					{
						addBounded(fix.getBearing(), bearingSamples, maxBearingSamples);
						lastBearingTime = fix.getTime();
					}
				}
			}
			else
			{
				// Compares wall-clock time with lastBearingTime, which holds a fix time; once 60 s
				// pass without an accepted bearing, both lists are emptied.
				long elapsed = System.currentTimeMillis() - lastBearingTime;
				if (elapsed >= 60000L)
				{
					bearingSamples.clear();
					pendingBearings.clear();
				}
			}

			// With fewer than two samples the bearing is removed, so fields 6 and 11 treat the
			// heading as unknown.
			if (bearingSamples.size() >= 2)
			{
				float avgBearing = averageBearing(bearingSamples);
				currentState.lastFix.setBearing(avgBearing);
			}
			else
			{
				currentState.lastFix.removeBearing();
			}
		}
		else
		{
			bearingSamples.clear();
			pendingBearings.clear();
		}

		if (!compassMode)
		{
			float speed = currentState.lastFix.getSpeed();
			// On the first fix, previousSpeed falls back to the current speed.
			float previousSpeed = speed;
			if (currentState.previousFix != null)
				previousSpeed = currentState.previousFix.getSpeed();
			// movingFast marks fast movement: this fix or the previous one is at or above
			// runningSpeedMps. Several fields throttle their spoken text while it is set.
			currentState.movingFast = (speed >= runningSpeedMps || previousSpeed >= runningSpeedMps);
			// Speed samples are kept only between walking and running speed, in a window of 8 with
			// the oldest dropped; buildSpeedText averages them.
			if (currentState.movingFast || !(currentState.lastFix.getSpeed() >= walkingSpeedMps))
			{
				speedSamples.clear();
			}
			else
			{
				float s = currentState.lastFix.getSpeed();
				if (speedSamples.size() >= maxSpeedSamples)
					speedSamples.remove(0);
				speedSamples.add(Float.valueOf(s));
			}

			updateProvider(currentState, followRoads, false);

			// When a new search was sent, fields 10 and 11 are left out (secondaryIds) because
			// onNearbyResults builds them once results arrive. Address fields are always left to
			// onGeocodeResult.
			if (!tryLocalLookup(currentState))
				buildDisplayFields(currentState, primaryIds);
			else
				buildDisplayFields(currentState, secondaryIds);
		}
		else
		{
			// Compass mode always submits the fix without road following and builds only ids 0, 6
			// and 8.
			updateProvider(currentState, false, true);
			buildDisplayFields(currentState, compassIds);
		}
	}

	/**
	 * Returns a new snapshot made from the current one, or null before the first fix or after
	 * shutdown.
	 */
	public final LocationSnapshot getCurrentState()
	{
		if (currentState != null)
			return new LocationSnapshot(currentState);
		else
			return null;
	}

	public final void setDestination(SuperLoc loc)
	{
		destination = loc;
		destinationDistance = 0.0F;
	}

	public final void setCoordinateFormat(boolean minutes, int digits)
	{
		useMinutes = minutes;
		decimals = digits;
	}

	private void rebuildProvider()
	{
		if (provider != null)
		{
			// The old thread is cancelled before its replacement is made, so only one provider is
			// ever held.
			provider.cancel();
			provider = null;
		}
		ReverseGeocoder rp = providers[providerIndex];
		if (rp != null)
			provider = new GeocodeThread(this, rp);
	}

	// Sends the fix to the geocoder unless a recent GPS fix close by was already sent
	private void updateProvider(LocationSnapshot snapshot, boolean followRoads, boolean forceUpdate)
	{
		// Example: a GPS fix 10 s after the last one sent and 20 m away is sent (at least 4 s and
		// 13.7 m); at 10 s and 5 m it is skipped; at 31 s it is sent whatever the distance.
		// Non-GPS fixes are always sent and set lastProviderFix to null, so the next GPS fix is
		// sent as well.
		boolean shouldUpdate = forceUpdate;
		if (!forceUpdate)
		{
			if (snapshot.hasGpsFix && lastProviderFix != null)
			{
				shouldUpdate = false;
				float distance = snapshot.lastFix.distanceTo(lastProviderFix);
				long elapsed = snapshot.lastFix.getTime() - lastProviderFix.getTime();
				if (elapsed >= staleFixMs)
					shouldUpdate = true;
				else if (elapsed >= minFixGapMs && distance >= stationaryDistanceM)
					shouldUpdate = true;
			}
			else
			{
				shouldUpdate = true;
			}
		}
		if (shouldUpdate)
		{
			provider.submit(snapshot.lastFix, followRoads);
			if (snapshot.hasGpsFix)
				lastProviderFix = new Location(snapshot.lastFix);
			else
				lastProviderFix = null;
		}
	}

	/**
	 * Returns true only when a new nearby search was sent; otherwise the place list is rebuilt at
	 * once.
	 */
	private boolean tryLocalLookup(LocationSnapshot snapshot)
	{
		boolean queryDispatched = false;
		boolean fallbackSearch = false;
		ArrayList cached = null;
		if (placesEnabled)
		{
			float halfRadius = searchRadius / 2.0F;
			fallbackSearch = false;
			// After three consecutive failures, searching is allowed only once 30 s have passed
			// since lastSearchTime, which is set from a fix time and compared with the wall clock.
			if (nearbyFailures < 3)
				fallbackSearch = true;
			else
			{
				long elapsed = System.currentTimeMillis() - lastSearchTime;
				if (elapsed >= 30000L)
					fallbackSearch = true;
			}
			// Example: with radius 1000 a new search goes out after 500 m of movement; a radius of
			// 0 sends one on every permitted fix.
			if (fallbackSearch && (lastQueryFix == null || snapshot.lastFix.distanceTo(lastQueryFix) >= halfRadius))
			{
				searchHelper.submit(snapshot.lastFix, searchRadius);
				lastQueryFix = new Location(snapshot.lastFix);
				lastSearchTime = snapshot.lastFix.getTime();
				queryDispatched = true;
			}
			// When searching is allowed but no search went out, the cached results are re-measured
			// from this fix and re-sorted; otherwise cached stays null and only favorites and
			// transit are added.
			if (fallbackSearch && !queryDispatched)
			{
				cached = nearbyPlaces;
				if (cached != null)
				{
					GeoUtils.setDistances(snapshot.lastFix, cached);
					Collections.sort(cached, DistanceComparator.BY_DISTANCE);
				}
			}
		}
		if (!queryDispatched)
			refreshNearby(snapshot, cached);
		return queryDispatched;
	}

	private void refreshNearby(LocationSnapshot current, ArrayList existing)
	{
		ArrayList places = existing;
		if (places == null)
			places = new ArrayList();
		if (favoritesEnabled)
			places = favoritesLookup.withNearbyFavorites(current.lastFix, places, searchRadius);
		// Transit stops are not looked up while moving fast.
		if (transitEnabled && !current.movingFast)
			places = transitFinder.getNearbyTransit(current.lastFix, places, searchRadius);
		if (places.size() > 0)
			mergeDuplicates(places);
		placeTracker.refresh(current, places);
		currentPlaces = places;
	}

	// Folds following entries that match a transit place into one entry with a combined name
	private static void mergeDuplicates(ArrayList places)
	{
		// Merging works in place and only on runs of neighbouring entries, so it depends on the
		// list being in distance order. Example: [Stop A (transit), Stop B matching it, Cafe]
		// becomes ["Stop A / Stop B", Cafe]. At most four matching names are added to the combined
		// name; further matches are removed without their names.
		if (places.size() > 1)
		{
			for (int i = 0; i < places.size() - 1; i++)
			{
				Place place = (Place) places.get(i);
				if (place.getTransitId() != -1)
				{
					StringBuilder combined = new StringBuilder(200);
					combined.append(place.getName());
					int count = 0;
					int next = i + 1;
					while (next < places.size())
					{
						Place candidate = (Place) places.get(next);
						if (!GeoUtils.isSamePlace(place, candidate))
							break;
						count++;
						if (count < 5)
						{
							combined.append(" / ");
							combined.append(candidate.getName());
						}
						places.remove(next);
					}
					if (count > 0)
					{
						// The merged entry takes index i and has its transit id cleared.
						Place merged = new Place(place);
						merged.clearTransitId();
						merged.setName(combined.toString());
						places.set(i, merged);
					}
				}
			}
		}
	}

	public final void shutdown()
	{
		// Each part is checked for null, so shutdown also works after a start that did not finish;
		// setting currentState to null makes later results be ignored.
		if (provider != null)
		{
			provider.cancel();
			provider = null;
		}
		if (searchHelper != null)
		{
			searchHelper.cancel();
			searchHelper = null;
		}
		if (transitFinder != null)
		{
			transitFinder.unregister();
			transitFinder = null;
		}
		if (favoritesLookup != null)
		{
			favoritesLookup.stop();
			favoritesLookup = null;
		}
		app.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
		currentState = null;
	}

	public final SuperLoc getDestination()
	{
		return destination;
	}

	// Mean of the bearings, unwrapped around the smallest one so that values near 0/360 average correctly
	private static float averageBearing(ArrayList bearings)
	{
		// Example: [350, 10] sorts to [10, 350]; 350 − 10 > 180 becomes −10, and the mean is 0.
		// [340, 350, 20] becomes [20, −20, −10], the mean is −3.33, and adding 360 gives 356.67.
		// An empty list returns 0.
		float result = 0.0F;
		int size = bearings.size();
		if (size > 0)
		{
			ArrayList sorted = (ArrayList) bearings.clone();
			Collections.sort(sorted);
			float origin = ((Float) sorted.get(0)).floatValue();
			for (int i = 1; i < size; i++)
			{
				float val = ((Float) sorted.get(i)).floatValue();
				if (val - origin > 180.0F)
					sorted.set(i, Float.valueOf(val - 360.0F));
			}
			float sum = 0.0F;
			for (Iterator it = sorted.iterator(); it.hasNext();)
			{
				float v = ((Float) it.next()).floatValue();
				sum += v;
			}
			result = sum / (float) size;
			if (result < 0.0F)
				result += 360.0F;
		}
		return result;
	}

	private static void addBounded(float value, ArrayList list, int max)
	{
		// Works as a sliding window only while the list never grows past max, which holds because
		// every add goes through here.
		if (list.size() == max)
			list.remove(0);
		list.add(Float.valueOf(value));
	}

	private String formatCoordinate(LocationSnapshot snapshot, boolean full, boolean isLat)
	{
		CoordinateFormatter formatter = null;
		CoordinateFormatter previous = null;
		long oldTime = 0L;
		if (isLat)
		{
			formatter = new CoordinateFormatter(snapshot.lastFix.getLatitude());
			formatter.setHemisphere(true);
			previous = latCoord;
			oldTime = lastLatTime;
		}
		else
		{
			formatter = new CoordinateFormatter(snapshot.lastFix.getLongitude());
			formatter.setHemisphere(false);
			previous = lonCoord;
			oldTime = lastLonTime;
		}
		formatter.setPrecision(useMinutes, decimals);
		String text = "";
		// Display text is always the full coordinate. For speech, the first call gives the full
		// text; after that it gives the difference from the last spoken formatter, on every fix
		// while not moving fast, or once 20 s have passed while moving fast.
		if (full)
			text = formatter.format();
		else
		{
			boolean changed = false;
			if (previous == null)
			{
				text = formatter.format();
				changed = true;
			}
			else if (!snapshot.movingFast)
			{
				text = formatter.formatDifference(previous);
				changed = true;
			}
			else if (snapshot.lastFix.getTime() - oldTime >= distanceThrottleMs)
			{
				text = formatter.formatDifference(previous);
				changed = true;
			}
			if (changed)
			{
				// The base formatter is replaced only when text is non-empty, so an empty
				// difference keeps measuring from the older spoken value.
				if (text.length() > 0)
				{
					if (isLat)
					{
						latCoord = formatter;
						lastLatTime = snapshot.lastFix.getTime();
					}
					else
					{
						lonCoord = formatter;
						lastLonTime = snapshot.lastFix.getTime();
					}
				}
			}
		}
		return text;
	}

	public final void setSearchRadius(int radius)
	{
		// A new radius sends a search from the current fix at once when started and places are on;
		// lastQueryFix is not moved.
		if (radius != searchRadius)
		{
			searchRadius = radius;
			if (placesEnabled && searchHelper != null && currentState != null)
			{
				searchHelper.submit(currentState.lastFix, searchRadius);
			}
		}
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (app.getString(R.string.settings_key_include_address).equals(key))
		{
			placeTracker.includeAddress = app.getBooleanPref(key);
		}
		if (app.getString(R.string.settings_key_rg_provider).equals(key))
		{
			int oldProvider = providerIndex;
			providerIndex = Integer.valueOf(app.getStringPref(app.getString(R.string.settings_key_rg_provider)));
			// The provider is rebuilt only when the index changed, but lastProviderFix is cleared
			// anyway, so the next fix reaches the geocoder.
			if (oldProvider != providerIndex)
				rebuildProvider();
			lastProviderFix = null;
		}
	}

	static void onNearbyResults(GuidanceManager manager, ArrayList places)
	{
		// A null list keeps the previous results but still re-sorts them and rebuilds fields 10
		// and 11; the failure count resets either way.
		if (manager.currentState != null)
		{
			if (places != null)
				manager.nearbyPlaces = places;
			if (manager.nearbyPlaces != null)
			{
				GeoUtils.setDistances(manager.currentState.lastFix, manager.nearbyPlaces);
				Collections.sort(manager.nearbyPlaces, DistanceComparator.BY_DISTANCE);
				manager.refreshNearby(manager.currentState, manager.nearbyPlaces);
				manager.buildDisplayFields(manager.currentState, manager.transitIds);
			}
			manager.nearbyFailures = 0;
		}
	}

	static void onNearbyFailed(GuidanceManager manager)
	{
		// Clearing lastQueryFix lets the next permitted search go out without moving half a
		// radius; from the third failure on, tryLocalLookup spaces searches 30 s apart.
		manager.nearbyFailures++;
		manager.lastQueryFix = null;
	}

	static void onGeocodeResult(GuidanceManager manager, ResultItem result)
	{
		if (manager.currentState != null)
		{
			LocationSnapshot snapshot = manager.currentState;
			String oldStreet;
			// The old street (address field 5) is saved before replacement so a street change can
			// be detected below.
			if (snapshot.addressFields != null)
				oldStreet = snapshot.addressFields[5];
			else
				oldStreet = null;
			snapshot.hasTypes = result.visible;
			if (result.address != null)
			{
				snapshot.addressFields = GeoUtils.toAddressFields(result.address);
				snapshot.addressPoint = new Location(snapshot.lastFix);
				// coordinates holds longitude at index 0 and latitude at index 1.
				snapshot.addressPoint.setLongitude(result.coordinates[0]);
				snapshot.addressPoint.setLatitude(result.coordinates[1]);
				if (snapshot.previousFix != null)
					snapshot.addressPoint.setBearing(snapshot.previousFix.bearingTo(snapshot.addressPoint));
				snapshot.hasAddress = true;
				// When snapping, the fix moves to the geocoded point unless the result is nearby
				// and close to the previous fix. offRoad is then cleared because the two
				// points now coincide.
				if (result.followRoads)
				{
					if (!result.visible || snapshot.previousFix == null
					        || !GeoUtils.isCloseTo(snapshot.previousFix, snapshot.addressPoint))
					{
						snapshot.lastFix = snapshot.addressPoint;
						snapshot.offRoad = false;
					}
				}
				else
				{
					// Otherwise offRoad flags a geocoded point at least 22.86 m from the
					// fix, and field 8 may then append its distance and direction.
					snapshot.offRoad = snapshot.lastFix.distanceTo(snapshot.addressPoint) >= GeoUtils.CLOSE_DISTANCE;
				}
				// A new street restarts the street announcement throttle
				if (oldStreet != null && !oldStreet.equals(snapshot.addressFields[5]))
					manager.lastStreetTime = 0L;
			}
			else
			{
				// With no address the fields are reset and the street shows the "unknown street"
				// text, so field 8 still has something to say.
				snapshot.addressFields = new String[]
					{
					        "", "", "", "", "", "", "", ""
					};
				snapshot.addressFields[5] = manager.app.getString(R.string.street_unknown);
				snapshot.addressPoint = null;
				snapshot.hasAddress = false;
				snapshot.offRoad = false;
			}
			// Only the address fields are rebuilt here; the rest wait for the next fix.
			manager.buildDisplayFields(manager.currentState, manager.addressIds);
		}
	}

	private PlaceNames buildTurnAnnouncement(LocationSnapshot snapshot)
	{
		PlaceNames names = new PlaceNames();
		// Nothing is built while off road or with no turns. lastApproachId is then cleared, so a
		// turn that appears again is spoken again.
		if (turns.size() > 0 && !snapshot.offRoad)
		{
			FlaggedResult next = (FlaggedResult) turns.get(0);
			// At or within 22.86 m nothing is built, but lastApproachId is kept so the same turn
			// is not spoken again.
			if (next.getDistance() > nearDistanceM)
			{
				StringBuilder buf = new StringBuilder(80);
				if (!next.getHasTransit() && !next.getIsFinal())
				{
					buf.append(app.getString(R.string.approaching));
					buf.append(' ');
				}
				boolean isClose = false;
				// isClose is true only for exactly two turns at the same distance; the distance is
				// then added once at the end instead of after each turn.
				if (turns.size() != 2
				        || ((FlaggedResult) turns.get(0)).getDistance() != ((FlaggedResult) turns.get(1)).getDistance())
				{
				}
				else
					isClose = true;

				for (Iterator it = turns.iterator(); it.hasNext();)
				{
					FlaggedResult turn = (FlaggedResult) it.next();
					buf.append(AppHelper.applyPrefix(AppHelper.getNamePrefix(),
					        AppHelper.formatPlaceName(turn.getId())));
					buf.append(' ');
					if (turn.getHasTransit() && turn.getIsFinal())
						buf.append(app.getString(R.string.ahead));
					else if (turn.getHasTransit())
						buf.append(app.getString(R.string.left_side));
					else if (turn.getIsFinal())
						buf.append(app.getString(R.string.right_side));
					if (!isClose)
					{
						float dist = turn.getDistance();
						buf.append(' ');
						buf.append(GeoUtils.formatDistance(dist));
					}
					buf.append(' ');
				}
				float announcedDist = next.getDistance();
				if (isClose)
					buf.append(GeoUtils.formatDistance(announcedDist));
				else
					buf.setLength(buf.length() - 1);
				names.display = buf.toString();
				// A new first turn is always spoken. The same turn is spoken again only when not
				// moving fast, the continuous-update preference is on, and its distance has
				// changed enough since the last time it was spoken.
				if (!lastApproachId.equals(next.getId()))
				{
					names.speech = names.display;
					lastApproachId = next.getId();
					lastApproachDist = announcedDist;
				}
				else if (!snapshot.movingFast
				        && app.getBooleanPref(app.getString(R.string.settings_key_continuous_update_approaching)))
				{
					if (GeoUtils.differsEnough(announcedDist, lastApproachDist))
					{
						names.speech = names.display;
						lastApproachDist = announcedDist;
					}
				}
			}
		}
		else
			lastApproachId = "";
		publish(9, names);
		return names;
	}

	/**
	 * Spells out address field 7 one character at a time, with a space after each and '0' spoken
	 * as 'o'; for example "A10" becomes "A 1 o ". The display text is left unchanged.
	 */
	private PlaceNames buildSpelledName(LocationSnapshot snapshot)
	{
		PlaceNames names = new PlaceNames();
		names.display = snapshot.addressFields[7];
		StringBuilder buf = new StringBuilder(16);
		for (int i = 0; i < names.display.length(); i++)
		{
			char c = names.display.charAt(i);
			if (c == '0')
				c = 'o';
			buf.append(c).append(' ');
		}
		names.speech = buf.toString();
		publish(5, names);
		return names;
	}

	private PlaceNames buildSpeedText(LocationSnapshot snapshot)
	{
		PlaceNames names = new PlaceNames();
		if (snapshot.lastFix.hasSpeed())
		{
			names.display = GeoUtils.formatSpeed(snapshot.lastFix.getSpeed());
			long elapsed = snapshot.lastFix.getTime() - lastSpeedTime;
			// Speed is spoken at most once per 20 s of fix time. While moving fast the current
			// speed is spoken; otherwise the spoken speed is the average of at least two samples,
			// such as 1.0, 1.2 and 1.4 giving 1.2, and is skipped if that average is below walking
			// speed.
			if (elapsed >= distanceThrottleMs)
			{
				if (snapshot.movingFast)
				{
					if (snapshot.lastFix.getSpeed() >= walkingSpeedMps)
					{
						names.speech = names.display;
						lastSpeedTime = snapshot.lastFix.getTime();
					}
				}
				else
				{
					int count = 0;
					float avg = 0.0F;
					if (speedSamples.size() >= 2)
					{
						for (Iterator it = speedSamples.iterator(); it.hasNext();)
						{
							float v = ((Float) it.next()).floatValue();
							avg += v;
						}
						count = speedSamples.size();
						if (count > 0)
							avg /= count;
						if (avg >= walkingSpeedMps)
						{
							names.speech = GeoUtils.formatSpeed(avg);
							lastSpeedTime = snapshot.lastFix.getTime();
						}
					}
				}
			}
		}
		publish(13, names);
		return names;
	}

	/**
	 * Used for field 8 in compass mode. It lists the roads ahead of the current bearing, joined by
	 * ", " with the last separator cut off, and does not go through publish.
	 */
	private static PlaceNames buildNearbyRoads(LocationSnapshot snapshot)
	{
		PlaceNames names = new PlaceNames();
		if (snapshot.hasAddress && snapshot.lastFix.hasBearing() && snapshot.typeNames != null)
		{
			StringBuilder buf = new StringBuilder(80);
			GeoPoint seg = new GeoPoint(snapshot.typeNames[5], snapshot.lastFix.getLatitude(),
			        snapshot.lastFix.getLongitude());
			List roads = GeoUtils.listRoadsAhead(seg, snapshot.lastFix.getBearing());
			for (Iterator it = roads.iterator(); it.hasNext();)
			{
				GeoPoint road = (GeoPoint) it.next();
				buf.append(AppHelper.applyPrefix(AppHelper.getNamePrefix(), AppHelper.formatPlaceName(road.getName())))
				        .append(", ");
			}
			if (buf.length() > 0)
				buf.setLength(buf.length() - 2);
			names.display = buf.toString();
			names.speech = names.display;
		}
		return names;
	}

	// Clears the spoken text when it repeats the last one sent for this field, unless forceRepeat is set
	private void publish(int fieldId, PlaceNames names)
	{
		// Builders leave speech empty when nothing should be spoken. names.speech must not be null
		// here.
		if (names.speech.length() > 0)
		{
			// forceRepeat skips the repeat check, so the same text is spoken again.
			if (!names.forceRepeat && names.speech.equals(lastSent.get(fieldId)))
				names.speech = "";
			else
				lastSent.put(fieldId, names.speech);
		}
	}

	/**
	 * Builds the texts for each selected id in ascending order and hands them over with the fix
	 * time. display is the displayed text and speech the spoken text, where empty means silent.
	 */
	private void buildDisplayFields(LocationSnapshot snapshot, HashSet selection)
	{
		LinkedHashMap result = new LinkedHashMap();
		PlaceNames names = null;
		// Ids are walked in ascending order, so the LinkedHashMap gives the listener the fields in
		// id order; ids not in the selection are left out.
		for (int id = 0; id < 19; id++)
		{
			if (selection.contains(Integer.valueOf(id)))
			{
				names = null;
				switch (id)
				{
				case 0:
					names = new PlaceNames();
					// The geobeam label replaces the provider name only when geobeam is on and not
					// silent.
					if (geobeamMode && !geobeamSilent)
						names.display = app.getString(R.string.fake_provider_geobeam);
					else if (compassMode)
						names.display = app.getString(R.string.fake_provider_compass);
					else
						names.display = snapshot.lastFix.getProvider();
					names.speech = names.display;
					publish(0, names);
					break;
				case 1:
					names = new PlaceNames();
					names.display = AppHelper.formatPlaceName(snapshot.addressFields[0]);
					names.speech = names.display;
					publish(1, names);
					break;
				case 2:
					names = new PlaceNames();
					names.display = AppHelper.formatPlaceName(snapshot.addressFields[1]);
					names.speech = names.display;
					publish(2, names);
					break;
				case 3:
					names = new PlaceNames();
					// An empty county field gives empty texts; otherwise the county word is added
					// unless the name already ends with it.
					if (snapshot.addressFields[3].length() > 0)
					{
						String s = AppHelper.formatPlaceName(snapshot.addressFields[3]);
						String d = app.getString(R.string.county);
						if (!s.endsWith(d))
							s = s + " " + d;
						names.display = s;
						names.speech = names.display;
					}
					publish(3, names);
					break;
				case 4:
					names = new PlaceNames();
					names.display = AppHelper.applyPrefix(AppHelper.getTitlePrefix(),
					        AppHelper.formatPlaceName(snapshot.addressFields[4]));
					names.speech = names.display;
					publish(4, names);
					break;
				case 5:
					names = buildSpelledName(snapshot);
					break;
				case 6:
					names = new PlaceNames();
					if (snapshot.lastFix.hasBearing())
					{
						float bearing = snapshot.lastFix.getBearing();
						int bearingIdx = GeoUtils.compassIndex(bearing);
						String compassLabel = String.format("%s %s", app.getString(R.string.heading),
						        GeoUtils.compassPoint(bearing));
						String degrees = String.format(Locale.US, "%d\u00B0", Integer.valueOf(Math.round(bearing)));
						String compassOnly = GeoUtils.clockPosition(bearingIdx);
						if (headingMode == 2)
							names.display = String.format("%s (%s)", compassLabel, compassOnly);
						else if (headingMode == 1)
							names.display = String.format("%s (%s)", compassLabel, degrees);
						else
							names.display = compassLabel;
						// Nothing is spoken until the bearing moves at least 10° from the last
						// spoken one. Mode 0 always speaks the full label. Other modes speak the
						// full label when the compass label changes; if it does not, mode 1 speaks
						// only the degrees and mode 2 speaks the clock position once its bucket
						// changes.
						if (lastBearing == -1.0F || GeoUtils.angleDifference(bearing, lastBearing) >= 10.0F)
						{
							if (headingMode == 0)
								names.speech = names.display;
							else
							{
								if (!compassLabel.equals(lastHeading))
								{
									names.speech = names.display;
									lastHeadingBucket = bearingIdx;
								}
								else if (headingMode == 1)
									names.speech = degrees;
								else if (headingMode == 2)
								{
									if (bearingIdx != lastHeadingBucket)
									{
										names.speech = compassOnly;
										lastHeadingBucket = bearingIdx;
									}
								}
								lastHeading = compassLabel;
							}
							lastBearing = bearing;
						}
					}
					else
						lastBearing = -1.0F;
					publish(6, names);
					break;
				case 7:
					names = new PlaceNames();
					StringBuilder byLine = new StringBuilder();
					// The "by" word is added only when the result has types, the fix is off road,
					// and field 6 is not empty.
					if (snapshot.hasTypes && snapshot.offRoad)
					{
						if (snapshot.addressFields[6].length() > 0)
							byLine.append(app.getString(R.string.by)).append(' ');
					}
					names.display = byLine.append(snapshot.addressFields[6]).toString();
					boolean showByLine;
					// While moving fast this field is spoken at most every 10 s; onGeocodeResult
					// sets lastStreetTime to 0 on a street change, so a new street is spoken at
					// once.
					if (!snapshot.movingFast)
						showByLine = true;
					else
					{
						long elapsed = snapshot.lastFix.getTime() - lastStreetTime;
						showByLine = elapsed >= 10000L;
					}
					if (showByLine)
					{
						names.speech = names.display;
						lastStreetTime = snapshot.lastFix.getTime();
					}
					publish(7, names);
					break;
				case 8:
					if (!compassMode)
					{
						names = new PlaceNames();
						StringBuilder addrBuf = new StringBuilder(80);
						boolean trusted = false;
						// GPS or network fixes count as trusted, which decides whether the spoken
						// distance suffix is throttled.
						if (snapshot.hasGpsFix || snapshot.lastFix.getProvider().equals("network"))
							trusted = true;
						addrBuf.append(AppHelper.applyPrefix(AppHelper.getNamePrefix(),
						        AppHelper.formatPlaceName(snapshot.addressFields[5])));
						boolean needsDistance = false;
						if (showDistance)
						{
							// A distance and compass point to the geocoded point are added only
							// when no types are set, an address exists and the fix is off road.
							if (!snapshot.hasTypes && snapshot.hasAddress && snapshot.offRoad)
							{
								float sep = snapshot.lastFix.distanceTo(snapshot.addressPoint);
								String cp = GeoUtils.compassPoint(snapshot.lastFix.bearingTo(snapshot.addressPoint));
								addrBuf.append(String.format(" %s %s", GeoUtils.formatDistance(sep), cp));
								needsDistance = true;
							}
						}
						names.display = addrBuf.toString();
						// A trusted fix with the suffix is spoken at most every 20 s, and the
						// timer restarts only when the text differs from the last spoken. Without
						// the suffix, or when untrusted, it is offered every time and publish
						// drops repeats.
						if (needsDistance && trusted)
						{
							long elapsed = snapshot.lastFix.getTime() - lastLocationTime;
							if (elapsed >= distanceThrottleMs)
							{
								names.speech = names.display;
								if (!names.speech.equals(lastSent.get(8)))
									lastLocationTime = snapshot.lastFix.getTime();
							}
						}
						else
							names.speech = names.display;
						publish(8, names);
					}
					else
						names = buildNearbyRoads(snapshot);
					break;
				case 9:
					names = buildTurnAnnouncement(snapshot);
					break;
				case 10:
				{
					NearbyTracker tracker = placeTracker;
					names = new PlaceNames();
					NearbyItem nearest = tracker.current;
					if (nearest != null)
					{
						StringBuilder nearBuf = new StringBuilder(80);
						if (nearest.transitStation)
						{
							// A transit station with a departure time uses the tracker's time
							// text; without one it reads as near the named transit stop.
							if (nearest.source.getDepartureTime() != null)
								tracker.appendTimeInfo(nearest, nearBuf);
							else
							{
								nearBuf.append(tracker.application.getString(R.string.near)).append(' ');
								nearBuf.append(nearest.source.getName());
								nearBuf.append(' ').append(tracker.application.getString(R.string.transit_stop));
							}
						}
						else
						{
							nearBuf.append(tracker.application.getString(R.string.near)).append(' ');
							nearBuf.append(nearest.source.getName());
							// Street details need includeAddress, a transit id other than -1, and
							// a known street. On the current street only the house number is
							// added; on another street the street name is added.
							if (tracker.includeAddress && nearest.source.getTransitId() != -1 && nearest.street.length() > 0
							        && !nearest.street.equals("Unknown"))
							{
								if (AppHelper.applyPrefix(AppHelper.getNamePrefix(), AppHelper.formatPlaceName(nearest.street))
								        .equals(AppHelper.applyPrefix(AppHelper.getNamePrefix(),
								                AppHelper.formatPlaceName(snapshot.addressFields[5]))))
								{
									// Same street as the current one: give the address instead
									if (nearest.houseNumber.length() > 0)
									{
										nearBuf.append(' ').append(tracker.application.getString(R.string.at)).append(' ')
										        .append(nearest.houseNumber);
									}
								}
								else
								{
									nearBuf.append(' ').append(tracker.application.getString(R.string.on)).append(' ')
									        .append(AppHelper.applyPrefix(AppHelper.getNamePrefix(),
									                AppHelper.formatPlaceName(nearest.street)));
								}
							}
						}
						names.display = nearBuf.toString();
						// Speech is set only for a marked place; unmarked places are spoken
						// through field 11 with their name in front.
						if (nearest.marked)
							names.speech = names.display;
					}
					publish(10, names);
					break;
				}
				case 11:
				{
					NearbyTracker tracker = placeTracker;
					names = new PlaceNames();
					NearbyItem nearest = tracker.current;
					if (nearest != null)
					{
						StringBuilder distBuf = new StringBuilder(80);
						float distance = nearest.source.getDistance();
						float heading = GeoUtils.normalizeAngle(snapshot.lastFix.getBearing());
						float bearingTo = GeoUtils.normalizeAngle(snapshot.lastFix.bearingTo(nearest.source.getLocation()));
						// Relative angle is the bearing to the place minus the heading,
						// normalized; for example, heading 90° with the place at 180° gives 90°.
						float relative = GeoUtils.normalizeAngle(bearingTo - heading);
						boolean sameStreet = snapshot.lastFix.hasBearing()
						        && AppHelper.applyPrefix(AppHelper.getNamePrefix(), nearest.street)
						                .equals(AppHelper.applyPrefix(AppHelper.getNamePrefix(), snapshot.addressFields[5]));
						distBuf.append(GeoUtils.formatDistance(distance)).append(' ');
						if (snapshot.lastFix.hasBearing())
						{
							// Clock mode uses compass index 0 for ahead and 6 for behind; other
							// indexes are read as a clock position. Without clock mode, a place on
							// the current street gets a relative position and any other place a
							// compass point.
							if (tracker.clockFace)
							{
								int clock = GeoUtils.compassIndex(relative);
								if (clock == 0)
									distBuf.append(tracker.application.getString(R.string.ahead));
								else if (clock == 6)
									distBuf.append(tracker.application.getString(R.string.behind));
								else
								{
									distBuf.append(tracker.application.getString(R.string.at)).append(' ');
									distBuf.append(GeoUtils.clockPosition(clock));
								}
							}
							else
							{
								distBuf.append(sameStreet
								        ? GeoUtils.relativePosition(snapshot.lastFix, nearest.source.getLocation())
								        : GeoUtils.compassPoint(bearingTo));
							}
						}
						else
							distBuf.append(GeoUtils.compassPoint(bearingTo));
						names.display = distBuf.toString();
						// Speech needs either a non-GPS fix or more than 5 s since the tracker's
						// last update, and a distance that differs enough from the last one
						// spoken.
						if ((!snapshot.hasGpsFix || snapshot.lastFix.getTime() - tracker.lastUpdateTime > 5000L)
						        && GeoUtils.differsEnough(distance, tracker.lastDistance))
						{
							// An unmarked place gets its name in front; for merged names, only the
							// text before the first slash past index 1 is kept. A marked place
							// sets forceRepeat so publish does not drop repeated text.
							if (!nearest.marked)
							{
								// Prefix the spoken text with the place name
								StringBuilder nameBuf = new StringBuilder(80);
								if (!nearest.transitStation)
								{
									nameBuf.append(nearest.source.getName());
									int slash = nameBuf.indexOf("/");
									if (slash > 1)
										nameBuf.delete(slash, nameBuf.length());
								}
								else if (nearest.source.getDepartureTime() != null)
									tracker.appendTimeInfo(nearest, nameBuf);
								else
								{
									nameBuf.append(nearest.source.getName());
									nameBuf.append(' ').append(tracker.application.getString(R.string.transit_stop));
								}
								distBuf.insert(0, nameBuf.append(' '));
							}
							else
								names.forceRepeat = true;
							names.speech = distBuf.toString();
							tracker.lastDistance = distance;
							tracker.lastUpdateTime = snapshot.lastFix.getTime();
						}
					}
					publish(11, names);
					break;
				}
				case 12:
					names = new PlaceNames();
					if (destination != null)
					{
						float dist = snapshot.lastFix.distanceTo(destination);
						names.display = String.format("%s %s %s", destination.getTag(), GeoUtils.formatDistance(dist),
						        GeoUtils.compassPoint(snapshot.lastFix.bearingTo(destination)));
						// Non-GPS fixes may speak at any time and GPS fixes at most every 5 s;
						// both also need the distance to differ enough from the last one spoken.
						boolean update = false;
						if (!snapshot.hasGpsFix)
							update = true;
						else
						{
							long elapsed = snapshot.lastFix.getTime() - lastDestTime;
							update = elapsed >= shortThrottleMs;
						}
						update = update && GeoUtils.differsEnough(dist, destinationDistance);
						if (update)
						{
							names.speech = names.display;
							destinationDistance = dist;
							lastDestTime = snapshot.lastFix.getTime();
						}
					}
					publish(12, names);
					break;
				case 13:
					names = buildSpeedText(snapshot);
					break;
				case 14:
					names = new PlaceNames();
					// The display text is always the full coordinate, while the spoken text may
					// only be the change since the last spoken value.
					names.display = formatCoordinate(snapshot, true, true);
					names.speech = formatCoordinate(snapshot, false, true);
					publish(14, names);
					break;
				case 15:
					names = new PlaceNames();
					names.display = formatCoordinate(snapshot, true, false);
					names.speech = formatCoordinate(snapshot, false, false);
					publish(15, names);
					break;
				case 16:
					names = new PlaceNames();
					if (snapshot.lastFix.hasAltitude())
					{
						names.display = GeoUtils.formatAltitude(snapshot.lastFix.getAltitude());
						long elapsed = snapshot.lastFix.getTime() - lastAltTime;
						// The timer restarts only when the text is new. An unchanged text after 20
						// s is dropped by publish and leaves the timer alone, so a later change is
						// spoken on the very next fix.
						if (elapsed >= altitudeThrottleMs)
						{
							names.speech = names.display;
							if (!names.speech.equals(lastSent.get(16)))
								lastAltTime = snapshot.lastFix.getTime();
						}
					}
					publish(16, names);
					break;
				case 17:
					names = new PlaceNames();
					if (snapshot.lastFix.hasAccuracy())
					{
						names.display = String.format("%s %s", GeoUtils.formatDistance(snapshot.lastFix.getAccuracy()),
						        app.getString(R.string.accuracy));
						long elapsed = snapshot.lastFix.getTime() - lastAccTime;
						// Uses a strict "greater than", unlike the other throttled fields.
						if (elapsed > accuracyThrottleMs)
						{
							names.speech = names.display;
							if (!names.speech.equals(lastSent.get(17)))
								lastAccTime = snapshot.lastFix.getTime();
						}
					}
					publish(17, names);
					break;
				case 18:
					names = new PlaceNames();
					Bundle extras = snapshot.lastFix.getExtras();
					// Reads the satellite count from the fix extras; with no such key the field
					// stays empty.
					if (extras != null && extras.containsKey("satellites"))
					{
						int sats = extras.getInt("satellites");
						names.display = String.format("%d %s", Integer.valueOf(sats),
						        sats == 1 ? app.getString(R.string.satellite) : app.getString(R.string.satellites));
						long elapsed = snapshot.lastFix.getTime() - lastSatTime;
						if (elapsed >= satelliteThrottleMs)
						{
							names.speech = names.display;
							if (!names.speech.equals(lastSent.get(18)))
								lastSatTime = snapshot.lastFix.getTime();
						}
					}
					publish(18, names);
					break;
				}
				result.put(Integer.valueOf(id), names);
			}
		}
		// The listener gets the ordered fields and the time of the fix they were built from.
		listener.onData(result, snapshot.lastFix.getTime());
	}

	public final void resetFields(HashSet fields)
	{
		for (Iterator it = fields.iterator(); it.hasNext();)
		{
			int id = ((Integer) it.next()).intValue();
			// Clearing lastSent makes the next text for the field speak even if it matches the
			// last one; the switch then resets that field's own throttle or tracker state.
			lastSent.put(Integer.valueOf(id), "");
			switch (id)
			{
			// Ids with no reset of their own only have their lastSent cleared.
			default:
				continue;
			case 6:
				lastBearing = -1.0F;
				lastHeading = "";
				continue;
			case 10:
				placeTracker.pending = true;
				continue;
			case 11:
				placeTracker.reset();
				continue;
			case 12:
				destinationDistance = 0.0F;
				lastDestTime = 0L;
				continue;
			case 13:
				lastSpeedTime = 0L;
				continue;
			case 14:
				latCoord = null;
				lastLatTime = 0L;
				continue;
			case 15:
				lonCoord = null;
				lastLonTime = 0L;
				continue;
			case 16:
				lastAltTime = 0L;
				continue;
			case 17:
				lastAccTime = 0L;
				continue;
			case 18:
				lastSatTime = 0L;
				// break ends the switch, which here has the same effect as continue because
				// nothing follows it in the loop.
				break;
			case 9:
				lastApproachDist = 0.0F;
				continue;
			case 7:
				lastStreetTime = 0L;
				continue;
			case 8:
				lastLocationTime = 0L;
				continue;
			}
		}
	}

	public final void setCompassMode(boolean mode)
	{
		// Takes effect from the next processLocation call.
		compassMode = mode;
	}

	public final Place getNearestPlace()
	{
		Place result = null;
		if (currentPlaces != null && currentPlaces.size() > 0)
			result = (Place) currentPlaces.get(0);
		return result;
	}

	public final SuperLoc getNearestLocation()
	{
		SuperLoc result = null;
		Place place = getNearestPlace();
		if (place != null)
		{
			// Builds a new location tagged with the place name, or returns null when there are no
			// places.
			result = new SuperLoc(place.getLocation());
			result.setTag(place.getName());
		}
		return result;
	}

	public final Place findPlaceForBearing(float bearing)
	{
		Place bestPlace = null;
		// Starts at 180°, so a place exactly opposite the bearing is never chosen; it returns null
		// with no snapshot or no places.
		float bestDiff = 180.0F;
		if (currentState != null && currentPlaces != null && currentPlaces.size() > 0)
		{
			bearing = GeoUtils.normalizeAngle(bearing);
			// Distances are measured again from the current fix before places are compared.
			GeoUtils.setDistances(currentState.lastFix, currentPlaces);
			for (int i = 0; i < currentPlaces.size(); i++)
			{
				Place place = (Place) currentPlaces.get(i);
				float diff = GeoUtils.angleDifference(place.getBearing(), bearing);
				if (diff < bestDiff)
				{
					bestDiff = diff;
					bestPlace = place;
				}
			}
		}
		return bestPlace;
	}

	public final void setFilter(HashSet filterCategories)
	{
		// The set is stored as given, not copied.
		filterSet = filterCategories;
	}

	public final void setFakeProviders(boolean geobeamEnabled, boolean silent)
	{
		geobeamMode = geobeamEnabled;
		geobeamSilent = silent;
	}

	public final int getRadius()
	{
		return searchRadius;
	}

	public final Location getLocation()
	{
		if (currentState != null)
			return currentState.lastFix;
		else
			return null;
	}

	static void onGeocodeFailed()
	{
	}

	private void initCounters()
	{
		// Seeds all nineteen ids so that every field starts with "" as its last spoken text.
		for (int i = 0; i < 19; i++)
			lastSent.put(Integer.valueOf(i), "");
	}

	private void initSets()
	{
		HashSet allIds = new HashSet();
		for (int i = 0; i < 19; i++)
			allIds.add(Integer.valueOf(i));

		addressIds.add(Integer.valueOf(1));
		addressIds.add(Integer.valueOf(2));
		addressIds.add(Integer.valueOf(3));
		addressIds.add(Integer.valueOf(4));
		addressIds.add(Integer.valueOf(5));
		addressIds.add(Integer.valueOf(8));
		addressIds.add(Integer.valueOf(7));

		transitIds.add(Integer.valueOf(10));
		transitIds.add(Integer.valueOf(11));

		// Example result: primaryIds is {0, 6, 9–18}, all ids minus the address ids {1, 2, 3, 4,
		// 5, 7, 8}; secondaryIds also drops {10, 11}, leaving {0, 6, 9, 12–18}.
		primaryIds.addAll(allIds);
		secondaryIds.addAll(primaryIds);
		secondaryIds.removeAll(transitIds);

		primaryIds.removeAll(addressIds);
		secondaryIds.removeAll(addressIds);

		compassIds.add(Integer.valueOf(0));
		compassIds.add(Integer.valueOf(8));
		compassIds.add(Integer.valueOf(6));
	}

	public final void setHeadingFormat(int mode)
	{
		headingMode = mode;
	}

	public final int getHeadingFormat()
	{
		return headingMode;
	}

	public final void setShowDistance(boolean value)
	{
		showDistance = value;
	}

	public final boolean isShowDistance()
	{
		return showDistance;
	}

	public final void setClockFace(boolean value)
	{
		placeTracker.clockFace = value;
	}

	public final boolean isClockFace()
	{
		return placeTracker.clockFace;
	}

	public final void setPlacesPerLocation(int value)
	{
		placeTracker.placesPerLocation = value;
	}

	public final int getPlacesPerLocation()
	{
		return placeTracker.placesPerLocation;
	}

	public final void setDetailedTransit(boolean enabled)
	{
		// transitFinder is created in start, so this and the other setters that rebuild places
		// must run after it.
		transitEnabled = enabled;
		if (!enabled)
			transitFinder.reset();
		refreshNearest();
	}

	public final boolean isDetailedTransit()
	{
		return transitEnabled;
	}

	public final void setNearbyPlaces(boolean enabled)
	{
		placesEnabled = enabled;
		// Clearing lastQueryFix makes the next permitted fix send a new search.
		lastQueryFix = null;
		refreshNearest();
	}

	public final boolean isNearbyPlaces()
	{
		return placesEnabled;
	}

	public final void setNearbyFavorites(boolean enabled)
	{
		favoritesEnabled = enabled;
		refreshNearest();
	}

	public final boolean isNearbyFavorites()
	{
		return favoritesEnabled;
	}

	private void refreshNearest()
	{
		// If a search went out, fields 10 and 11 are built later by onNearbyResults; otherwise
		// they are rebuilt here at once.
		if (currentState != null && !tryLocalLookup(currentState))
		{
			buildDisplayFields(currentState, transitIds);
		}
	}
}
