/*
 * Forwards utterance progress to the application on this handler's looper thread: msg.what 0, 1
 * and 2 (start, done, stopped) call the matching AVIGenieApplication method with msg.obj as the
 * utterance id, and other codes are ignored.
 */
package org.cyvaro.avigenie;

import android.os.Handler;
import android.os.Message;

final class AppMessageHandler extends Handler {
	final AVIGenieApplication app;
	
	AppMessageHandler(AVIGenieApplication app) {
		super();
		this.app = app;
	}
	
    @Override
	public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: // MSG_START
            	// msg.obj must be a String or null, or the cast throws ClassCastException.
            	app.utteranceStarted((String)msg.obj);
                break;
                
            case 1: // MSG_DONE
            	app.utteranceFinished((String)msg.obj);
                break;
                
            case 2: // MSG_STOPPED
            	app.utteranceStopped((String)msg.obj);
                break;

            default:
                break;
        }
	}
}
