/*
 * Turns sensor events into orientation angles for NearbyService. With oldOrientation set, only the
 * orientation sensor's readings pass through; otherwise the latest accelerometer and magnetometer
 * readings are combined into a rotation matrix once both have arrived. Accuracy changes set
 * fixQuality and flag a pending message when below high.
 */
package org.cyvaro.avigenie.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class SensorHandler implements SensorEventListener {
	final NearbyService service;
	/**
	 * Latest readings; each stays null until its sensor reports, which holds back the matrix path.
	 */
	private float[] gravity = null;
	private float[] geomagnetic = null;
	private final float[] rotation = new float[9];
	private final float[] orientation = new float[3];

	SensorHandler(NearbyService service) {
		this.service = service;
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		if (type == Sensor.TYPE_ORIENTATION) {
			// The orientation sensor already gives azimuth, pitch and roll in degrees.
			if (service.oldOrientation) {
				NearbyService.handleOrientation(service, event.values.clone());
			}
			return;
		}
		if (type == Sensor.TYPE_ACCELEROMETER) {
			gravity = event.values.clone();
		}
		else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
		}
		if (service.oldOrientation || gravity == null || geomagnetic == null) {
			return;
		}
		if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			SensorManager.getOrientation(rotation, orientation);
			// Degrees with the orientation sensor's signs: azimuth 0..360, pitch -90 when upright,
			// roll -90 when the right edge points down.
			float azimuth = (float) Math.toDegrees(orientation[0]);
			// getOrientation gives -180..180, so e.g. -90 (west) becomes 270.
			if (azimuth < 0) {
				azimuth += 360.0f;
			}
			float pitch = (float) Math.toDegrees(orientation[1]);
			// Negated so roll matches the orientation sensor's sign; pitch keeps getOrientation's
			// sign.
			float roll = (float) -Math.toDegrees(orientation[2]);
			NearbyService.handleOrientation(service, new float[] { azimuth, pitch, roll });
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		service.fixQuality = accuracy;
		service.pendingFairMessage = accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
	}
}
