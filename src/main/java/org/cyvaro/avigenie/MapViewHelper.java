package org.cyvaro.avigenie;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.cyvaro.nearbyonline.R;

/**
 * STAND-IN for the offline map engine's drawing surface, which is not part of this build.
 *
 * It is a plain view placed in the map view container (R.id.map_view_container): it draws no map,
 * lets all motion through and never calls MapViewCallback.
 */
public final class MapViewHelper {

	/** The activity showing the map */
	private final Activity activity;

	/** The plain drawing surface */
	private View surface;

	public MapViewHelper(Activity activity) {
		this.activity = activity;
		surface = new View(activity);
	}

	/**
	 * Told the display size once the container is laid out; the surface is put back into the
	 * container if it was taken out.
	 */
	public final void setScreenSize(int width, int height) {
		if(surface != null && surface.getParent() == null) {
			LinearLayout container = (LinearLayout)activity.findViewById(R.id.map_view_container);
			container.addView(surface, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * @return true: the event goes on to the window
	 */
	public final boolean handleGenericMotion(MotionEvent event) {
		return true;
	}

	/** Takes the surface out of its container */
	public final void release() {
		if(surface != null && surface.getParent() != null) {
			((ViewGroup)surface.getParent()).removeView(surface);
		}
		surface = null;
	}
}
