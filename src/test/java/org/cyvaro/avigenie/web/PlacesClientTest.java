package org.cyvaro.avigenie.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.location.Location;

import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.geocoder.OnlineRoutingProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** What the places and reverse-geocoding services refuse, and a service that is down. */
@RunWith(RobolectricTestRunner.class)
public class PlacesClientTest {
	@Test
	public void refusalsAndFailures() throws Exception {
		StubServer server = StubServer.start();
		TestSupport.useStubServer(server);
		Location at = new Location("test");
		at.setLatitude(47.3771);
		at.setLongitude(8.5418);
		try {
			assertFalse(PlacesClient.publish("", at, "cafe"));
			assertFalse(PlacesClient.publish("Corner Kiosk", at, ""));
			assertFalse(PlacesClient.delete("ref-unknown"));
			assertEquals(null, new PlacesClient().getDetails("ref-unknown"));
			// nothing within reach of the address points
			assertEquals(null, new OnlineRoutingProvider().reverseGeocode(8.6, 47.5, new double[2]));
		} finally {
			server.stop();
		}
		try {
			new OnlineRoutingProvider().reverseGeocode(8.5418, 47.3771, new double[2]);
			fail("no failure with the service down");
		} catch (LookupException e) {
			// reported as a failed lookup
		}
	}
}
