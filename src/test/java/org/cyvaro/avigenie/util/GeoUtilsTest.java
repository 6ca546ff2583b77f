package org.cyvaro.avigenie.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.poi.DistanceComparator;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.nearbyonline.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {

	private static Location at(double lat, double lon) {
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	private static void setUnits(boolean metric, boolean feet) {
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		app.setBooleanPref(app.getString(R.string.settings_key_metric), metric);
		app.setBooleanPref(app.getString(R.string.settings_key_feet), feet);
	}

	@Test
	public void anglesWrapAndTakeTheShortWay() {
		assertEquals(350f, GeoUtils.normalizeAngle(-10f), 1e-4);
		assertEquals(0f, GeoUtils.normalizeAngle(720f), 1e-4);
		assertEquals(20f, GeoUtils.angleDifference(350f, 10f), 1e-4);
		assertEquals(180f, GeoUtils.angleDifference(90f, -90f), 1e-4);
		assertEquals(0f, GeoUtils.angleDifference(-360f, 360f), 1e-4);
	}

	@Test
	public void clockSectorsAndCompassWords() {
		assertEquals(0, GeoUtils.compassIndex(-14f));
		assertEquals(0, GeoUtils.compassIndex(355f));
		assertEquals(3, GeoUtils.compassIndex(95f));
		assertEquals(6, GeoUtils.compassIndex(180f));
		assertEquals("12 o'clock", GeoUtils.clockPosition(0));
		assertEquals("3 o'clock", GeoUtils.clockPosition(3));
		assertEquals("north", GeoUtils.compassPoint(359f));
		assertEquals("southwest", GeoUtils.compassPoint(-135f));
		assertEquals("east", GeoUtils.compassPoint(80f));
	}

	@Test
	public void distancesFollowTheUnitSettings() {
		setUnits(false, true);
		assertEquals("150 feet", GeoUtils.formatDistance(45.72f));
		assertEquals("0.3 miles", GeoUtils.formatDistance(500f));
		assertEquals("1 mile", GeoUtils.formatDistance(1609f));
		assertEquals("2 miles", GeoUtils.formatDistance(3220f));
		setUnits(false, false);
		assertEquals("50 yards", GeoUtils.formatDistance(45.72f));
		setUnits(true, true);
		assertEquals("150 meters", GeoUtils.formatDistance(150.2f));
		assertEquals("1.5 kilometers", GeoUtils.formatDistance(1500f));
		// A change is worth saying only when it is large and sounds different.
		assertTrue(GeoUtils.differsEnough(100f, 0f));
		assertFalse(GeoUtils.differsEnough(100f, 97f));
		assertTrue(GeoUtils.differsEnough(150f, 100f));
	}

	@Test
	public void addressStringSplitsIntoEightSlots() {
		assertArrayEquals(new String[] { "United States", "Kentucky", "", "Jefferson", "Louisville", "Main St", "12", "40202" },
				GeoUtils.toAddressFields("United States|Kentucky||Jefferson|Louisville|Main St|12|40202"));
		assertArrayEquals(new String[] { "Canada", "", "", "", "", "", "", "" }, GeoUtils.toAddressFields("Canada"));
	}

	@Test
	public void offsetMovesInPlaceWithoutWrapping() {
		Location l = at(38.0, -85.0);
		NavUtils.offsetLocation(l, 90f, 1000f);
		assertEquals(1000f, at(38.0, -85.0).distanceTo(l), 5f);
		assertEquals(38.0, l.getLatitude(), 1e-3);

		Location dateLine = at(0.0, 179.999);
		NavUtils.offsetLocation(dateLine, 90f, 1000f);
		assertTrue(dateLine.getLongitude() > 180.0);

		// A northward step over the pole comes down on the other side.
		Location pole = at(89.999, 10.0);
		NavUtils.offsetLocation(pole, 0f, 1000f);
		assertTrue(pole.getLatitude() < 89.999);
		assertEquals(190.0, pole.getLongitude(), 1e-6);
	}

	@Test
	public void distancesAndBearingsSortPlaces() {
		ArrayList list = new ArrayList();
		list.add(new Place("far", 38.01, -85.0));
		list.add(new Place("west", 38.0, -85.001));
		GeoUtils.setDistances(at(38.0, -85.0), list);
		java.util.Collections.sort(list, DistanceComparator.BY_DISTANCE);
		Place first = (Place) list.get(0);
		assertEquals("west", first.getName());
		assertEquals(270f, first.getBearing(), 0.5f);
		assertTrue(GeoUtils.isSamePlace(first, new Place("x", 38.0, -85.001000005)));
		assertFalse(GeoUtils.isCloseTo(at(38.0, -85.0), first.getLocation()));
	}
}
