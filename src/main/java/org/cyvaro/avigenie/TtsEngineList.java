package org.cyvaro.avigenie;

import java.util.ArrayList;

/**
 * The text-to-speech engines: labels to show and package names to select, index for index (filled
 * by AVIGenieApplication.getTtsEngines).
 */
public final class TtsEngineList {
	public ArrayList<String> labels = new ArrayList<String>();
	public ArrayList<String> names = new ArrayList<String>();

	public TtsEngineList(AVIGenieApplication app) {
	}
}
