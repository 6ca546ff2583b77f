/*
 * Carries one reverse-geocode answer from GeocodeThread to the handler: the address, a two-element
 * coordinate array and the follow-roads flag. visible starts true.
 */
package org.cyvaro.avigenie.guidance;

final class ResultItem {
	public String address;
	public double[] coordinates;
	final GuidanceManager owner;
	boolean followRoads;
	boolean visible;

	public ResultItem(final GuidanceManager owner, final String theAddress, final double[] theCoordinates,
		boolean theFollowRoads) {
		this.owner = owner;
		address = theAddress;
		coordinates = theCoordinates;
		followRoads = theFollowRoads;
		visible = true;
	}
}
