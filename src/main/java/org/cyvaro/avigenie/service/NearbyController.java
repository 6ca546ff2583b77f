/*
 * Gives bound screens a facade over NearbyService: listener registration, starting and pausing
 * updates, speech, field selection, display options and map-screen hooks each reach the service
 * stored at construction. Only the keep-centered flag is held here; the other settings are read
 * from and written to the service. cancelAnnouncements is static and goes through the service's
 * static handler, so it needs no bound controller.
 */
package org.cyvaro.avigenie.service;

import android.location.Location;
import android.os.Binder;

import java.util.HashSet;
import java.util.LinkedHashMap;

import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.guidance.LocationSnapshot;
import org.cyvaro.avigenie.poi.Place;

/**
 * The binder NearbyService returns from onBind. Each member forwards to the service.
 */
public final class NearbyController extends Binder {
	final NearbyService service;
	/**
	 * Held only here; getMapState returns it, and nothing in this class passes it on to the
	 * service.
	 */
	private boolean keepCentered = false;

	NearbyController(NearbyService service) {
		this.service = service;
	}

	public final void registerListener(NearbyListener listener) { NearbyService.addListener(service, listener); }
	public final void unregisterListener(NearbyListener listener) { NearbyService.removeListener(service, listener); }

	/** Becoming visible starts the updates: fixes, wake lock, sensors and the foreground notification. */
	public final void setActivityVisible(boolean visible) {
		// false is ignored: hiding the screen does not stop updates from here; pause does that
		// through pauseUpdates.
		if (visible) {
			NearbyService.startUpdates(service);
		}
	}

	public final Location getLocation() { return service.getLocationCopy(); }
	public final void setLocation(Location location, boolean followRoads) { NearbyService.forwardLocation(service, location, followRoads); }
	public final void setTarget(SuperLoc target) { NearbyService.setTarget(service, target); }

	/** The radius also scales the geobeam tone. */
	public final void setRadius(int radius) {
		service.distanceScale = radius;
		NearbyService.setRadius(service, radius);
	}

	public final boolean isPaused() { return NearbyService.isPaused(service); }
	public final void pause() { NearbyService.pauseUpdates(service); }
	public final void resume() { NearbyService.resumeUpdates(service); }

	public final void setGpsEnabled(boolean enabled) { service.setGeoRegistered(enabled); }
	/**
	 * Calls enableBearingOverride; nothing here stops or suspends an update.
	 */
	public final void suspendUpdates() { NearbyService.enableBearingOverride(service); }
	public final void onFocusLost() { service.stopModes(); }
	public final void interruptSpeech() { NearbyService.stopSpeech(service); }
	public final boolean speak(String text) { return NearbyService.speakText(service, text); }

	/** Cuts speech and removes the last report from the notification. */
	public final void stopReporting() {
		NearbyService.stopSpeech(service);
		service.clearNotification();
	}

	/**
	 * The sets hold field ids; the get and set pair reads and replaces the selection, while
	 * updateItems goes through selectFields instead.
	 */
	public final HashSet getEnabledItems() { return NearbyService.getSelectedIds(service); }
	public final void setEnabledItems(HashSet ids) { NearbyService.setSelectedIds(service, ids); }
	public final void updateItems(HashSet ids) { NearbyService.selectFields(service, ids); }

	/**
	 * Read straight from the service's locator, while setHeadingType goes through the static
	 * setHeadingFormat.
	 */
	public final int getHeadingType() { return service.locator.getHeadingFormat(); }
	public final void setHeadingType(int type) { NearbyService.setHeadingFormat(service, type); }
	public final void setCoordinateFormat(boolean minutes, int decimals) { NearbyService.setCoordinateFormat(service, minutes, decimals); }

	public final boolean isPoiClockFace() { return service.isClockFace(); }
	public final void setPoiClockFace(boolean value) { service.setClockFace(value); }
	public final int getNumPoisPerLocation() { return service.getPlacesPerLocation(); }
	public final void setNumPoisPerLocation(int count) { service.setPlacesPerLocation(count); }
	public final boolean isDetailedTransit() { return service.isDetailedTransit(); }
	public final void setDetailedTransit(boolean value) { service.setDetailedTransit(value); }
	public final boolean isNearbyPlaces() { return service.isNearbyPlaces(); }
	public final void setNearbyPlaces(boolean value) { service.setNearbyPlaces(value); }
	public final boolean isNearbyFavorites() { return service.isNearbyFavorites(); }
	public final void setNearbyFavorites(boolean value) { service.setNearbyFavorites(value); }
	/**
	 * The off-road indicator is stored as the service's show-distance flag.
	 */
	public final boolean isIndicateOffRoad() { return NearbyService.isShowDistance(service); }
	public final void setIndicateOffRoad(boolean value) { NearbyService.setShowDistance(service, value); }

	/** House number and street of the current address, or null when none is known. */
	public final String getPlaceName() { return NearbyService.describePosition(service); }
	public final Place getCurrentPlace() { return service.getNearestPlace(); }

	/** Drops the location messages still queued for announcement. */
	public static void cancelAnnouncements() {
		// handler is a static NearbyService field that can be null, hence the check; what 1 is the
		// location-history code that MessageHandler acts on, so only those messages are dropped.
		if (NearbyService.handler != null) {
			NearbyService.handler.removeMessages(1);
		}
	}

	// Map screen

	public final String describe(LinkedHashMap changes) { return NearbyService.describeChanges(service, changes); }
	/**
	 * describe only builds the text for a changes map, while update passes the same kind of map to
	 * announce.
	 */
	public final void update(LinkedHashMap changes) { NearbyService.announce(service, changes); }
	public final LocationSnapshot getSnapshot() { return NearbyService.getPositionInfo(service); }

	/** While the map is shown it speaks the changes itself, so the service does not. */
	public final void setMapVisible(boolean visible) { service.mapEnabled = !visible; }
	/**
	 * Behaves as the map being hidden: mapEnabled becomes true, so the service speaks the changes
	 * again.
	 */
	public final void detach() { setMapVisible(false); }
	public final boolean getMapState() { return keepCentered; }
	public final void setKeepCentered(boolean value) { keepCentered = value; }

	/** The overlay belongs to the map engine, which is not present. */
	public final void setOverlay(Location location, boolean visible) { }
}
