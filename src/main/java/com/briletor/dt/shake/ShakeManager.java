package com.briletor.dt.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

/**
 * All state is static, so there is one listener and one sensor registration per process.
 * Registering a new listener replaces the previous one.
 */
public class ShakeManager {
	/** The listener that listen to events from the shake listener. */
	private static ShakeListener listener;
	
	/** The accelerometer in use. */
	private static Sensor sensor;

	/** The Sensor Manager. */
	private static SensorManager sensorManager;

	/**
	 * The acceleration considered as a shake The lowest the value, the more
	 * sensitive the detection is.
	 */
	private static float threshold = 865.53345F;

	/** The delta between shakes. */
	private static int interval = 1000;

	/**
	 * Null until isSupported runs; cached after that.
	 */
	private static Boolean supported;

	/** Whether the sensor listener is currently registered. */
	private static boolean running = false;

	/**
	 * Interface for handling shake events.
	 */
	public interface ShakeListener {
		/**
		 * Called when the acceleration has changed.
		 * 
		 * @param x
		 *            The acceleration on the x axis
		 * @param y
		 *            The acceleration on the y axis
		 * @param z
		 *            The acceleration on the z axis
		 */
		public void onAccelerationChanged(float x, float y, float z);

		/**
		 * Called when a shake event has been registrated.
		 * 
		 * @param force
		 *            The squared magnitude of the acceleration
		 */
		public void onShake(float force);
	}

	/**
	 * Only onShake is ever called; onAccelerationChanged never is.
	 */
	private static SensorEventListener sensorEventListener = new SensorEventListener() {
		private long now = 0;
		private long timeDiff = 0;
		private long lastUpdate = 0;
		private long lastShake = 0;

		private float x = 0;
		private float y = 0;
		private float z = 0;

		private float lastX = 0;
		private float lastY = 0;
		private float lastZ = 0;

		private float force = 0;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// ignore
		}

		public void onSensorChanged(SensorEvent event) {
			// use the event timestamp as reference
			// so the manager precision won't depends
			// on the Timestamp System designated by Android
			now = event.timestamp;

			// The first event only records its timestamp. A shake can therefore fire no sooner
			// than interval after the first event.
			if (lastShake == 0) {
				lastShake = now;
			} else {
					// Squared magnitude in (m/s²)², with no square root. Gravity alone gives about
					// 96.2, so a device at rest stays under the threshold.
					force = event.values[0] * event.values[0];
					force += event.values[1] * event.values[1];
					force += event.values[2] * event.values[2];
					if (force > threshold) {						
						// timestamps are in nanoseconds, interval in milliseconds
						if ((now - lastShake) / 1000000 >= interval) {
							lastShake = now;
							
							listener.onShake(force);
						}	
					}			
			} 
		}

	};

	/**
	 * Tells whether the shake listener is registered.
	 * 
	 * @return true if listening for shakes.
	 */
	public static boolean isListening() {
		return running;
	}
	
	/**
	 * Takes the threshold in g and squares it to match force: 2 gives 4 × 96.17 ≈ 384.7.
	 */
	public static void setThreshold(float thres) {
		threshold = thres * thres * 9.80665f * 9.80665f;
	}

	/**
	 * Stops listening for shakes. 
	 * Stops the listener
	 */
	public static void stopListening() {
		// Can be called before any start. Nothing is unregistered while sensorManager is null, and
		// exceptions are ignored.
		running = false;
		try {
			if (sensorManager != null && sensorEventListener != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		} catch (Exception e) {
		}

		Log.v("ShakeManager", "stopListening");
	}
	
	static private Context _context;
	
	public static void setContext(Context context)
	{
		_context = context;
	}

	/**
	 * Determines whether the device has a shake sensor.
	 * 
	 * @return true if the device supports shake detection.
	 */
	public static boolean isSupported() {
		// If _context is null on the first call, false is cached and returned from then on, even
		// after setContext.
		if (supported == null) {
			if (_context != null) {
				sensorManager = (SensorManager) _context
						.getSystemService(Context.SENSOR_SERVICE);
	
				// only enable if the device has an accelerometer
				List<Sensor> sensors = sensorManager
						.getSensorList(Sensor.TYPE_ACCELEROMETER); 
				supported = sensors.size() > 0;
	
			} else {
				supported = Boolean.FALSE;
			}
		}
		return supported;
	}

	/**
	 * Configures the threshold and interval between two shake events.
	 * 
	 * @param t
	 *            the threshold between a gravity force vector difference for
	 *            detecting shake
	 * @param i
	 *            the interval between two shake events in ms.
	 */
	public static void configure(int t, int i) {
		// Unlike setThreshold, t is stored as given. It must already be in squared m/s² units.
		threshold = t;
		interval = i;
	}

	/**
	 * Starts listening for shakes on devices with appropriate hardware.
	 * 
	 * @param mListener
	 *            listener for shake event
	 */
	public static void startListening(ShakeListener mListener) {
		// setContext must be called first; a null _context throws NullPointerException here.
		sensorManager = (SensorManager) _context
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		  // Without an accelerometer nothing is registered and the previous listener stays.
		  if (sensors.size() > 0) {
		      sensor = sensors.get(0);
		      // running takes the registration result, so it is false when registration fails.
		      running = sensorManager.registerListener(sensorEventListener, sensor,
		          SensorManager.SENSOR_DELAY_GAME);
		      listener = mListener;
		  }

		Log.v("ShakeManager", "startListening");
	}

	/**
	 * Starts listening for shakes on devices with appropriate hardware.
	 * 
	 * @param mListener
	 *            listener for shake event
	 * @param threshold
	 *            the threshold between a gravity force vector difference for
	 *            detecting shake
	 * @param interval
	 *            the interval between two shake events in ms.
	 */
	public static void startListening(ShakeListener mListener, int threshold,
			int interval) {
		configure(threshold, interval);
		startListening(mListener);
	}

}
