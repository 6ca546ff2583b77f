package org.cyvaro.avigenie;

import android.speech.tts.UtteranceProgressListener;

/**
 * Passes utterance events to the application's handler (AppMessageHandler): start 0, done or
 * error 1, stopped 2, with the utterance id as the message object.
 */
final class UtteranceProgressHandler extends UtteranceProgressListener {
	final AVIGenieApplication app;

	UtteranceProgressHandler(AVIGenieApplication app) {
		this.app = app;
	}

	@Override
	public void onStart(String utteranceId) {
		app.handler.sendMessage(app.handler.obtainMessage(app.MSG_START, utteranceId));
	}

	@Override
	public void onDone(String utteranceId) {
		app.handler.sendMessage(app.handler.obtainMessage(app.MSG_DONE, utteranceId));
	}

	@Override
	@Deprecated
	public void onError(String utteranceId) {
		app.handler.sendMessage(app.handler.obtainMessage(app.MSG_DONE, utteranceId));
	}

	@Override
	public void onStop(String utteranceId, boolean interrupted) {
		app.handler.sendMessage(app.handler.obtainMessage(app.MSG_STOPPED, utteranceId));
	}
}
