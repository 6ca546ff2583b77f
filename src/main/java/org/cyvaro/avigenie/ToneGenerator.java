package org.cyvaro.avigenie;

/**
 * Makes short sine tones for AppHelper.playSamples.
 */
public final class ToneGenerator {
	/** Sample rate of the generated tones and of the AudioTrack that plays them. */
	public static final int SAMPLE_RATE = 22050;

	/** Length of the fade in and out at each end, in samples. */
	private static final int FADE = 110;

	private ToneGenerator() {
	}

	/**
	 * @param hz frequency
	 * @param seconds length
	 * @param gainDb level relative to full scale (0 = 32767, -12 ≈ 8231)
	 * @return 16-bit mono samples with a short linear fade at each end
	 */
	public static short[] generate(float hz, float seconds, float gainDb) {
		int n = Math.round(seconds * SAMPLE_RATE);
		short[] samples = new short[n];
		double amplitude = 32767.0 * Math.pow(10.0, gainDb / 20.0);
		int fade = Math.min(FADE, n / 2);
		for (int i = 0; i < n; i++) {
			double env = 1.0;
			if (i < fade)
				env = (double) i / fade;
			else if (i >= n - fade)
				env = (double) (n - 1 - i) / fade;
			samples[i] = (short) Math.round(amplitude * env * Math.sin(2.0 * Math.PI * hz * i / SAMPLE_RATE));
		}
		return samples;
	}
}
