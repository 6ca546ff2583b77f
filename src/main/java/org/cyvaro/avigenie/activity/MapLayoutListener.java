/*
 * Runs map setup on the first global layout pass, once views are measured: container bounds, then
 * touchPointers, then the default width.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;
import android.view.ViewTreeObserver;

final class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener 
{
	final MapActivity mapActivity;
	private final View view;

	MapLayoutListener(MapActivity activity, View view) 
	{
		mapActivity = activity;
		this.view = view;
	}

	@Override
	public final void onGlobalLayout() 
	{
		mapActivity.updateContainerBounds();
		MapActivity.touchPointers();
		mapActivity.setWidth(MapActivity.defaultWidth());
		@SuppressWarnings("deprecation")
		ViewTreeObserver observer = view.getViewTreeObserver();
		// Unregistering here limits the setup to one run instead of one per later layout pass.
		observer.removeGlobalOnLayoutListener(this);
	}
}
