package org.cyvaro.avigenie.activity;
import static org.robolectric.Shadows.shadowOf;
import org.cyvaro.avigenie.*;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class BuildDebugTest {
  @Test public void t() {
    TestSupport.acceptDisclaimer();
    NearbyActivity main = TestSupport.launchMain();
    System.out.println("SERVICE=" + main.service + " bound=" + main.serviceBound);
    System.out.println("paused=" + main.service.isPaused() + " loc=" + main.service.getLocation());
    android.location.Location l = new android.location.Location("gps"); l.setLatitude(47.3769); l.setLongitude(8.5417); l.setTime(System.currentTimeMillis()); l.setAccuracy(5);
    shadowOf((android.location.LocationManager) main.getSystemService("location")).simulateLocation(l);
    for (int i = 0; i < 50; i++) { try { Thread.sleep(20); } catch (Exception e) {} TestSupport.idle(); }
    System.out.println("after loc=" + main.service.getLocation());
    System.out.println("LM providers=" + ((android.location.LocationManager) main.getSystemService("location")).getProviders(false));
  }
}
