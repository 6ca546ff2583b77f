/*
 * Outcome of checking a loaded feed's service calendar against today.
 */
package org.cyvaro.avigenie.transit;

public enum CalendarStatus {
	OK, EXPIRED, PREMATURE, UNAVAILABLE
}
