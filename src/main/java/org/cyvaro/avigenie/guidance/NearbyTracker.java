package org.cyvaro.avigenie.guidance;

import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.util.GeoUtils;
import org.cyvaro.nearbyonline.R;

public final class NearbyTracker {
	final long minIntervalMs = 5000;
	/**
	 * 4.572 m is 15 ft; this is the hysteresis threshold for a change of the top entry.
	 */
	final float minDistance = 4.572f;

	AVIGenieApplication application = null;

	ArrayList entries;
	boolean clockFace;
	boolean includeAddress = false;
	NearbyItem current;
	/* number of leading entries taken into account */
	int placesPerLocation = 1;
	long lastUpdateTime = 0;
	float lastDistance = 0;
	boolean pending = false;

	/**
	 * Constructor
	 *
	 * @param context the context
	 */
	public NearbyTracker(final Context context) {
		super();
		application = (AVIGenieApplication) context;
		entries = null;
		current = null;
		pending = false;
	}

	/**
	 * Refreshes the items with the new arguments
	 *
	 * @param snapshot location snapshot
	 * @param places list of places located
	 */
	public final void refresh(final LocationSnapshot snapshot, final ArrayList places) {
		// lastFix must be non-null. A fix from the network provider also counts as hasGps here.
		final boolean hasGps = snapshot.hasGpsFix || snapshot.lastFix.getProvider().equals("network");
		// Only the leading entry is considered unless hasGps is set and movingFast is not.
		final int leadingCount = hasGps && !snapshot.movingFast ? placesPerLocation : 1;

		String oldKey;
		final ArrayList newEntries = new ArrayList();

		if (current != null) {
			// removing old marks
			current.marked = false;
			oldKey = current.key;
		} else {
			// With no current item, any non-empty key counts as a change.
			oldKey = "";
		}

		for (final Place place: (ArrayList<Place>) places) {
			newEntries.add(new NearbyItem(this, place));
		}

		boolean refreshedCurrentIndex = false;
		ArrayList currentMarks = null;

		// On the first refresh, or after an empty list, no hysteresis is applied and no marks
		// carry over.
		if (entries == null || entries.size() <= 0) {
		} else {
			if (pending) {
				// Marks the old leading entries before collecting names, so they are not treated
				// as unmarked.
				markFirst(leadingCount);
			}

			boolean needsFiltering = false;
			NearbyItem lastTop = null;
			NearbyItem newTop = null;

			currentMarks = collectNames();

			if (newEntries.size() > 0) {
				lastTop = (NearbyItem) entries.get(0);
				newTop = (NearbyItem) newEntries.get(0);
				if (!lastTop.key.equals(newTop.key)) {
					// Example: the old top is now 100 m away and the new top 103 m. The 3 m gap is
					// within 4.572 m, so the old top stays first.
					final float oldDistance = snapshot.lastFix.distanceTo(lastTop.source.getLocation());
					if (Math.abs(newTop.source.getDistance() - oldDistance) <= minDistance) {
						needsFiltering = true;
					}
				}
			}

			if (needsFiltering) {
				// the top of the list has changed, but the elements
				// are really the same, so we keep the old value
				// (hysteresis)
				NearbyItem found;

				// removing the new copy of the old top, if found
				for (int i = newEntries.size() - 1; i >= 0; --i) {
					found = (NearbyItem) newEntries.get(i);
					if (found.key.equals(lastTop.key)) {
						newEntries.remove(i);
						break;
					}
				}

				// inserting old value with updated distance
				newEntries.add(0, lastTop);

				// Distance and bearing are recomputed from the current fix, since the old values
				// are stale.
				final float newDistance = snapshot.lastFix.distanceTo(lastTop.source.getLocation());
				lastTop.source.setDistance(newDistance);

				final float newBearing = GeoUtils.normalizeAngle(snapshot.lastFix.bearingTo(lastTop.source.getLocation()));
				lastTop.source.setBearing(newBearing);
			}
		}

		entries = newEntries;

		if (entries.size() > 0) {
			// Runs before unmarkNames, so captures are parsed for entries that are still freshly
			// marked.
			parseCaptures(leadingCount);

			/* entries that were unmarked before stay unmarked */
			if (!pending && currentMarks != null) {
				// New items always start marked; keys that were unmarked before are unmarked
				// again.
				unmarkNames(currentMarks);
			}
			// Never null here, because entries is non-empty.
			current = findFirstAvailable(leadingCount);
			refreshedCurrentIndex = !current.key.equals(oldKey);
			if (refreshedCurrentIndex) {
				/* current place changed, resetting the distance and time */
				reset();
				current.marked = true;
			}
		} else {
			current = null;
		}

		// Cleared on every refresh, even an empty one.
		pending = false;
	}

	private void markFirst(int maxCount) {
		for (int i = 0; i < Math.min(maxCount, entries.size()); ++i) {
			final NearbyItem cur = (NearbyItem) entries.get(i);
			cur.marked = true;
		}
	}

	private void unmarkNames(final ArrayList names) {
		for (final String oldName: (ArrayList<String>) names) {
			NearbyItem current = null;
			for (final NearbyItem cur: (ArrayList<NearbyItem>) entries) {
				if (cur.key.equals(oldName)) {
					current = cur;
					break;
				}
			}
			if (current != null) {
				current.marked = false;
			}
		}
	}

	private ArrayList collectNames() {
		final ArrayList names = new ArrayList();
		for (final NearbyItem item: (ArrayList<NearbyItem>) entries) {
			if (!item.marked) {
				names.add(item.key);
			}
		}
		return names;
	}

	/** Reset the travelled distance */
	public final void reset() {
		lastDistance = 0;
		lastUpdateTime = 0;
	}

	/**
	 * Only marked entries among the first maxCount that have a description are parsed. Captures
	 * stay unchanged on no match. The pattern needs at least two groups.
	 */
	private void parseCaptures(final int maxCount) {
		for (int i = 0; i < Math.min(maxCount, entries.size()); ++i) {
			final NearbyItem cur = (NearbyItem) entries.get(i);
			if (cur.marked && cur.source.getDescription() != null) {
				final Matcher matcher = AppHelper.placeNamePattern().matcher(cur.source.getDescription());
				if (matcher.find()) {
					cur.houseNumber = matcher.group(1);
					cur.street = matcher.group(2);
				}
			}
		}
	}

	/**
	 * An unmarked first entry is returned as is. Otherwise the marked entry furthest back within
	 * the first maxCount is returned. Example: maxCount 3 and five marked entries give index 2.
	 * maxCount 0 gives index 0.
	 */
	private NearbyItem findFirstAvailable(final int maxCount) {
		NearbyItem result;

		if (entries == null || entries.size() <= 0) {
			result = null;
		} else {
			result = (NearbyItem) entries.get(0);
			if (result.marked) {
				int lastIndex = maxCount;

				/* finding the last marked candidate within range, from back to front */
				lastIndex = Math.min(lastIndex - 1, entries.size() - 1);
				for (int i = lastIndex; i >= 0; --i) {
					final NearbyItem front = (NearbyItem) entries.get(i);
					if (front.marked) {
						result = front;
						break;
					}
				}
			}
		}

		return result;
	}

	final void appendTimeInfo(final NearbyItem item, final StringBuilder buf) {
		// 12-hour time with AM/PM, such as 3:07 PM.
		buf.append(item.source.getTime().format("%l:%M %p"));
		buf.append(' ').append(GeoUtils.compassPoint(item.source.getDirection()));
		buf.append(' ').append(application.getString(R.string.bound));
		buf.append(' ').append(item.source.getName());
	}
}
