package org.cyvaro.avigenie.guidance;

import java.util.LinkedHashMap;

/**
 * Receives the fields GuidanceManager builds for a fix: Integer id 0..18 to PlaceNames, in
 * ascending id order, with the fix time.
 */
public interface DisplayListener {
	public void onData(LinkedHashMap fields, long fixTime);
}
