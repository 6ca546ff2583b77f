package org.cyvaro.avigenie.callback;

/**
 * Told when the speech engine starts and finishes an utterance, with its utterance id.
 */
public interface StringCallback {
	public void onUtteranceStarted(final String utteranceId);

	public void onUtteranceFinished(final String utteranceId);
}
