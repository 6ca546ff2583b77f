/*
 * Checks small helpers: title-casing of street names that arrive in capitals, splitting a place
 * description into house number and street, tone length and level, and a SuperLoc surviving a
 * Parcel round trip.
 */
package org.cyvaro.avigenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

	@Test
	public void feedNamesAreTitleCasedOnlyWhenAllCapitals() {
		assertEquals("Main St North", AppHelper.localize(Locale.US, "MAIN ST NORTH"));
		assertEquals("10th Ave", AppHelper.localize(Locale.US, "10TH AVE"));
		// Mixed case is left alone, so a name such as McDonald keeps its capitals; null gives an
		// empty string.
		assertEquals("McDonald Rd", AppHelper.localize(Locale.US, "McDonald Rd"));
		assertEquals("", AppHelper.localize(Locale.US, null));
	}

	@Test
	public void placeDescriptionsSplitIntoNumberAndStreet() {
		java.util.regex.Matcher m = AppHelper.placeNamePattern().matcher("12 Main St, Town");
		assertTrue(m.find());
		assertEquals("12", m.group(1));
		assertEquals("Main St", m.group(2));
		m = AppHelper.placeNamePattern().matcher("Main St, Town");
		assertTrue(m.find());
		// Without a house number, group 1 matches an empty string rather than being null.
		assertEquals("", m.group(1));
		assertEquals("Main St", m.group(2));
	}

	@Test
	public void tonesHaveTheAskedLengthAndLevel() {
		short[] s = ToneGenerator.generate(1000f, 0.1f, -12f);
		assertEquals(ToneGenerator.SAMPLE_RATE / 10, s.length);
		int peak = 0;
		for (short v : s)
			peak = Math.max(peak, Math.abs(v));
		// -12 dB is a factor of 10^(-0.6), about 0.251, so the peak should be near 8231, give or
		// take 60.
		assertEquals(32767 * Math.pow(10, -12 / 20.0), peak, 60);
		// The first sample is exactly zero and the last within 100 of zero, so the tone starts and
		// ends near silence.
		assertEquals(0, s[0]);
		assertTrue(Math.abs(s[s.length - 1]) < 100);
	}

	@Test
	public void superLocSurvivesAParcel() {
		SuperLoc loc = new SuperLoc("gps", "Stop 4");
		loc.setLabel("Main St");
		loc.setLatitude(38.5);
		android.os.Parcel p = android.os.Parcel.obtain();
		loc.writeToParcel(p, 0);
		// The parcel has to be rewound before reading, or createFromParcel would start after the
		// written data.
		p.setDataPosition(0);
		SuperLoc back = (SuperLoc) SuperLoc.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals("Stop 4", back.getTag());
		assertEquals("Main St", back.getLabel());
		assertEquals(38.5, back.getLatitude(), 0.0);
	}
}
