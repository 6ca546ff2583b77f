/*
 * A GeoPoint with no name and zero coordinates that carries two flags. Nothing shown here assigns
 * them, so both read false.
 */
package org.cyvaro.avigenie.guidance;

import org.cyvaro.avigenie.poi.GeoPoint;

public final class FlaggedResult extends GeoPoint {

	public final boolean getHasTransit() {
		return hasTransit;
	}

	public final boolean getIsFinal() {
		return isFinal;
	}
    private boolean hasTransit;
    private boolean isFinal;

    protected FlaggedResult() {
		super(null, 0.0, 0.0);
	}

}
