/*
 * Shared comparator instance for sorting route times by departure time.
 */
package org.cyvaro.avigenie.transit;

import java.util.Comparator;

public final class RouteTimeComparators {
	public static final Comparator byTime = new RouteTimeComparator();
}
