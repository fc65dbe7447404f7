package de.norratia.cyclassics.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Erkennt Schuetteln am Beschleunigungssensor: ein Schuetteln ist eine Beschleunigung ueber
 * SHAKE_THRESHOLD_GRAVITY (in g). Kurz aufeinander folgende Schuetteln werden gezaehlt, nach einer
 * Pause beginnt die Zaehlung von vorn.
 */
public class ShakeDetector implements SensorEventListener {

	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
	/** Werte innerhalb dieser Zeit gehoeren zum selben Schuetteln */
	private static final int SHAKE_SLOP_TIME_MS = 500;
	/** nach dieser Pause beginnt die Zaehlung von vorn */
	private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

	private OnShakeListener mListener;
	private long mShakeTimestamp;
	private int mShakeCount;

	public void setOnShakeListener(OnShakeListener listener) {
		this.mListener = listener;
	}

	public interface OnShakeListener {
		void onShake(int count);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignore
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mListener == null || event.values.length < 3) {
			return;
		}

		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;

		// close to 1 when there is no movement
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce > SHAKE_THRESHOLD_GRAVITY) {
			final long now = SystemClock.elapsedRealtime();
			// ignore values that belong to the shake just counted
			if (mShakeCount > 0 && now - mShakeTimestamp < SHAKE_SLOP_TIME_MS) {
				return;
			}
			// start counting again after a pause
			if (now - mShakeTimestamp > SHAKE_COUNT_RESET_TIME_MS) {
				mShakeCount = 0;
			}
			mShakeTimestamp = now;
			mShakeCount++;
			mListener.onShake(mShakeCount);
		}
	}
}
