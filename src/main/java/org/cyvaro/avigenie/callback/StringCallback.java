package org.cyvaro.avigenie.callback;

/**
 * Receives the first and second captures through separate calls.
 */
public interface StringCallback {
	public void onFirst(final String capture);

	public void onSecond(final String capture);
}
