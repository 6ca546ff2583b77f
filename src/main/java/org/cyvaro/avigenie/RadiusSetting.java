package org.cyvaro.avigenie;

/**
 * A search radius as an index into the application's radius steps (0..18). The distance and its
 * label follow the app's metric and feet settings.
 */
public final class RadiusSetting {
	/** The index every new radius starts with, and so the saved default. */
	static final int DEFAULT_INDEX = 6;

	final AVIGenieApplication app;
	int index;

	public RadiusSetting(AVIGenieApplication app) {
		this(app, DEFAULT_INDEX);
	}

	public RadiusSetting(AVIGenieApplication app, int index) {
		this.app = app;
		this.index = index;
	}

	public final int getIndex() {
		return index;
	}

	/** @return the radius in metres */
	public final int getRadius() {
		return app.getRadiusDistanceFor(this);
	}

	/** @return the spoken radius, e.g. "300 yards" */
	public final String getRadiusText() {
		return app.formatRadius(this);
	}

	/**
	 * @param mode steps added to this radius for a keyword search (may be negative); the result
	 *            stays within the steps
	 * @return the keyword-search radius in metres
	 */
	public final int getKeywordRadius(int mode) {
		return app.getRadiusDistanceFor(keywordRadius(mode));
	}

	public final String getKeywordRadiusText(int mode) {
		return app.formatRadius(keywordRadius(mode));
	}

	private RadiusSetting keywordRadius(int mode) {
		int max = app.createMaxRadius().index;
		return new RadiusSetting(app, Math.max(0, Math.min(max, index + mode)));
	}
}
