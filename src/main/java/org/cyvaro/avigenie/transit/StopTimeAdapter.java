/*
 * Renders a trip's stops in a stock one-line list item: the base ArrayAdapter builds or reuses the
 * TextView, then getView replaces its text with the departure time and localized stop name.
 */
package org.cyvaro.avigenie.transit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.cyvaro.avigenie.AppHelper;

/**
 * One line per StopTime of a trip: the departure time ("%I:%M %p") and the stop name.
 */
public final class StopTimeAdapter extends ArrayAdapter {
	public StopTimeAdapter(Context context, ArrayList stopTimes) {
		super(context, android.R.layout.simple_list_item_1, stopTimes);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView text1 = (TextView)super.getView(position, convertView, parent);
		StopTime stopTime = (StopTime)getItem(position);
		text1.setText(stopTime.departureTime.format("%I:%M %p") + " " + AppHelper.localize(AppHelper.getLocale(), stopTime.stopName));
		return text1;
	}
}
