package org.cyvaro.avigenie.web;

import static org.junit.Assert.assertEquals;

import org.cyvaro.avigenie.TestSupport;
import org.cyvaro.avigenie.geocoder.OnlineRoutingProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** An answer without an address: the online reverse geocoder finds nothing, which is no failure. */
@RunWith(RobolectricTestRunner.class)
public class PlacesClientTest {
	@Test
	public void reverseGeocodeFarFromAnyAddressFindsNothing() throws Exception {
		StubServer server = StubServer.start();
		TestSupport.useStubServer(server);
		try {
			assertEquals(null, new OnlineRoutingProvider().reverseGeocode(8.6, 47.5, new double[2]));
		} finally {
			server.stop();
		}
	}
}
