package org.cyvaro.avigenie.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NearbyDebugTest extends NearbyActivityTest {
	@Test
	public void debug() throws Exception {
		fix(47.3769, 8.5417);
		tap(a.getPreferenceScreen().getPreferenceCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		System.out.println("DBG checked16 before " + alert().getListView().isItemChecked(16) + " children " + alert().getListView().getChildCount());
		key(KeyEvent.KEYCODE_N);
		Dialog j = ShadowDialog.getLatestDialog();
		System.out.println("DBG latest " + j + " east " + j.findViewById(org.cyvaro.nearbyonline.R.id.east_button));
		double lon = here().getLongitude();
		j.findViewById(org.cyvaro.nearbyonline.R.id.east_button).performClick();
		System.out.println("DBG lon " + lon + " -> " + here().getLongitude());
		installMapData();
		key(KeyEvent.KEYCODE_E);
		Dialog e = ShadowDialog.getLatestDialog();
		System.out.println("DBG explore " + e + " shown " + ShadowDialog.getShownDialogs() + " labels " + a.exploreLabels);
	}
}
