/*
 * Exercises the address worker and the nearby-place tracker directly, without the service around
 * them. The geocode test swaps the manager's handler for one on the main looper that collects each
 * ResultItem, and gives the worker a lookup that blocks on a latch. That lets a second fix be
 * submitted while the first lookup is still running. Robolectric runs posted messages only when
 * the main looper is idled, so the test idles it by hand. The tracker test refreshes twice with
 * the two distances swapped and checks which order survives.
 */
package org.cyvaro.avigenie.guidance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cyvaro.avigenie.poi.Place;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The readout's address worker and nearby-place tracker, as GuidanceManager uses them. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
	/**
	 * Builds a bare fix with only latitude and longitude set; it has no time, accuracy or speed.
	 */
	static Location at(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** A fix submitted during a lookup is looked up next; each result keeps its own point. */
	@Test
	public void geocodeResultsKeepTheirOwnPoint() throws InterruptedException {
		GuidanceManager manager = new GuidanceManager(RuntimeEnvironment.getApplication(), (fields, time) -> { });
		final List<ResultItem> results = new ArrayList<ResultItem>();
		manager.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) { results.add((ResultItem) msg.obj); }
		};
		final CountDownLatch looking = new CountDownLatch(1), release = new CountDownLatch(1);
		// The lookup writes lon then lat into identifiedAt, and the assertions read coordinates[1]
		// as latitude, so each result must carry the point its own lookup filled in: 47.1 for the
		// first, 47.2 for the second.
		GeocodeThread thread = new GeocodeThread(manager, (lon, lat, identifiedAt) -> {
			looking.countDown();
			try { release.await(); } catch (InterruptedException e) { }
			identifiedAt[0] = lon;
			identifiedAt[1] = lat;
			return "here";
		});
		thread.submit(at(47.1, 8.1), false);
		// Waiting here guarantees the first lookup is blocked inside the lambda before the second
		// fix is submitted, so the second fix really arrives mid-lookup.
		looking.await();
		thread.submit(at(47.2, 8.2), true);
		release.countDown();
		// Polls for at most 250 rounds of 20 ms, about 5 s, idling the main looper each round so
		// the handler's messages reach results.
		for (int i = 0; i < 250 && results.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		thread.cancel();
		assertEquals(2, results.size());
		assertEquals(47.1, results.get(0).coordinates[1], 1e-9);
		assertEquals(47.2, results.get(1).coordinates[1], 1e-9);
	}

	/**
	 * The place gets its id both through the constructor and through setId, and its distance is
	 * preset by the test.
	 */
	static Place place(String id, double lat, double lon, float distance) {
		Place p = new Place(id, lat, lon);
		p.setId(id);
		p.setDistance(distance);
		return p;
	}

	/** A new nearest place within the hysteresis distance stays second behind the old one. */
	@Test
	public void trackerKeepsTheOldTopWithinHysteresis() {
		NearbyTracker tracker = new NearbyTracker(RuntimeEnvironment.getApplication());
		LocationSnapshot snapshot = new LocationSnapshot();
		snapshot.lastFix = at(47.0, 8.0);
		double north = 47.0009, south = 46.99909; // about 100 and 101 m away
		tracker.refresh(snapshot, new ArrayList<Place>(Arrays.asList(place("a", north, 8.0, 100), place("b", south, 8.0, 101))));
		// Now b leads by 1 m, at 99 m against a's 100 m; the assertions expect a to stay first and
		// current, so a 1 m lead falls inside the tracker's hysteresis.
		tracker.refresh(snapshot, new ArrayList<Place>(Arrays.asList(place("b", south, 8.0, 99), place("a", north, 8.0, 100))));
		List<String> keys = new ArrayList<String>();
		for (Object item : tracker.entries)
			keys.add(((NearbyItem) item).key);
		assertEquals(Arrays.asList("a", "b"), keys);
		assertEquals("a", tracker.current.key);
	}
}
