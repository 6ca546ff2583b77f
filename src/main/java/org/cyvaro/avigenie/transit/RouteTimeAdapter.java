/*
 * Shows a list of route times as single text rows. Each row gives the departure time, the
 * localized route short name on one line, and then the long name and headsign.
 */
package org.cyvaro.avigenie.transit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.nearbyonline.R;

public final class RouteTimeAdapter extends ArrayAdapter {
	private ArrayList routeTimes;

	public RouteTimeAdapter(Context context, ArrayList routeTimes) {
		super(context, R.layout.landmark_row, routeTimes);
		this.routeTimes = routeTimes;
	}
	
	@Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(android.R.layout.simple_list_item_1, null);
	        
        TextView text1 = (TextView)rowView.findViewById(android.R.id.text1);
        TransitRouteTime routeTime = (TransitRouteTime)routeTimes.get(position);
        // A null entry leaves the row's text empty.
        if (routeTime != null) {
        	String text = "";
        	// Year 3000 marks a route time with no real departure, so only its names are shown.
        	// Otherwise the time prints in 12-hour form, such as 08:05 PM, followed by a space.
        	if (routeTime.departureTime.year != 3000) {
	        	text += routeTime.departureTime.format("%I:%M %p");
	        	text += " ";
        	}
        	text += AppHelper.localize(AppHelper.getLocale(), routeTime.routeShortName) + "\n";
        	text += AppHelper.localize(AppHelper.getLocale(), routeTime.routeLongName) + " ";
        	text += AppHelper.localize(AppHelper.getLocale(), routeTime.tripHeadsign);
        	text1.setText(text);
        }
        return rowView;
	}
}
