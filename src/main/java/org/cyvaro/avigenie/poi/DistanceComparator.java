package org.cyvaro.avigenie.poi;

import java.util.Comparator;

/**
 * Orders landmarks nearest first by their stored distance.
 */
public final class DistanceComparator implements Comparator<Object> {
	public static final DistanceComparator BY_DISTANCE = new DistanceComparator();

	public final int compare(Object a, Object b) {
		return Float.compare(((Landmark) a).getDistance(), ((Landmark) b).getDistance());
	}
}
