/*
 * Switches the camera torch from ambient light readings when the camera settings enable auto
 * torch. a() registers this listener with the default light sensor and b() unregisters it; in
 * between, onSensorChanged asks for the torch on at 45 lux or less and off at 450 lux or more, and
 * leaves it alone in between.
 */
package com.google.a.b.a;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

public final class a_2 implements SensorEventListener {

	private Context d;
	private CameraManager a;
	private Sensor c;
	private CameraSettings b;
	private Handler e;

	public a_2(Context context, CameraManager cameraManager, CameraSettings cameraSettings) {
		this.d = context;
		this.a = cameraManager;
		this.b = cameraSettings;
		// Bound to the constructing thread's Looper, so the constructor must run on a thread that
		// has one.
		e = new Handler();
	}

	public void a() {
		if (b.isAutoTorchEnabled()) {
			SensorManager sensorManager = (SensorManager) d.getSystemService(Context.SENSOR_SERVICE);
			c = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			// Without a light sensor nothing is registered and b() later does nothing.
			if (c != null) {
				sensorManager.registerListener(this, c, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	public void b() {
		if (c != null) {
			SensorManager sensorManager = (SensorManager) d.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(this);
			c = null;
		}
	}

	// Switches the torch on the handler's thread
	private void a(final boolean on) {
		e.post(new Runnable() {
			@Override
			public void run() {
				a.setTorch(on);
			}
		});
	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		float ambientLightLux = se.values[0];
		if (a != null) {
			// The gap between the two thresholds keeps the torch from flickering when light hovers
			// near a single level.
			if (ambientLightLux <= 45.0F) {
				a(true);
			} else if (ambientLightLux >= 450.0F) {
				a(false);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing
	}

}
