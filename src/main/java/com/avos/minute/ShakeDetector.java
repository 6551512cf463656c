package com.avos.minute;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake: a reading above 2.7 g, at most once every 500 ms.
 */
public class ShakeDetector implements SensorEventListener {
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
	private static final int SHAKE_SLOP_TIME_MS = 500;

	private OnShakeListener mListener;
	private long mShakeTimestamp;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeDetector(OnShakeListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// About 1 at rest, whatever the orientation.
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce > SHAKE_THRESHOLD_GRAVITY) {
			final long now = System.currentTimeMillis();
			// Readings of one shake come in bursts; only the first one in the window counts.
			if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
				return;
			}
			mShakeTimestamp = now;
			mListener.onShake();
		}
	}
}
