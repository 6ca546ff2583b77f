package org.cyvaro.avigenie.activity;
import static org.robolectric.Shadows.shadowOf;
import org.cyvaro.avigenie.*;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.nearbyonline.R;
import org.robolectric.Robolectric;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class BuildDebugTest {
  @Test public void t() {
    stubs.StubServer server = null; try { server = stubs.StubServer.start(); } catch (Exception e) {}
    TestSupport.useStubServer(server);
    TestSupport.app().getPrefs().edit().putString(TestSupport.app().getString(R.string.settings_key_rg_provider), "1").commit();
    NearbyController service = TestSupport.provideService();
			DisclaimerActivity launcher = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
			launcher.findViewById(R.id.disclaimer_accept_button).performClick();
			NearbyActivity main = TestSupport.openMain(shadowOf(launcher).getNextStartedActivity());
    System.out.println("SERVICE=" + main.service + " same=" + (main.service == service));
    double[][] walk = { { 47.37690, 8.54170 }, { 47.37700, 8.54165 }, { 47.37710, 8.54160 } };
    for (double[] p : walk)
    try { TestSupport.sendFix(service, p[0], p[1]); System.out.println("OK " + service.getLocation()); } catch (Throwable e) { System.out.println("FAIL " + service.getLocation() + " / " + main.service.getLocation()); }
  }
}
