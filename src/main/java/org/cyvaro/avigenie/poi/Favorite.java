package org.cyvaro.avigenie.poi;

/**
 * A saved favorite. The original name is the name it was saved under (the place's own name or
 * key); the user may rename it since.
 */
public class Favorite extends Place {
	private String originalName;
	private float accuracy;

	public Favorite(String id, String name, String originalName, double latitude, double longitude, float accuracy) {
		super(name, latitude, longitude);
		this.id = id;
		this.originalName = originalName;
		this.accuracy = accuracy;
	}

	@Override
	public LandmarkType getType() { return LandmarkType.FAVORITE; }

	public final String getOriginalName() { return originalName; }

	/** @return the accuracy of the fix it was saved at, in metres */
	public final float getAccuracy() { return accuracy; }
}
