/*
 * Listens to the proximity sensor at the fastest rate and turns its readings into up or down
 * signals for a LightChangeListener. Each reading is compared with the last accepted one. A change
 * smaller than a third of the larger of the two is ignored. Otherwise the reading is kept, and the
 * listener gets 0 if it did not drop and 1 if it dropped. register and unregister go in pairs on
 * the same context.
 */
package com.seltavio.pushups;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class LightSensorListener implements SensorEventListener {
	
    public interface LightChangeListener {

        public void onSensorAccuracy(Sensor sensor, int accuracy);

        public void onLightDirectionChanged(int direction);

    }
    
	private Context context;
    /**
     * Last accepted reading, starting at 0.
     */
    private float distance;
    /**
     * Used only to compare the last two accepted readings.
     */
    private float previousDistance;

    private LightChangeListener listener;

    public LightSensorListener(LightChangeListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void register() {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    public void unregister() {
 		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this); 	
    }

    /**
     * Called when the accuracy of a sensor has changed.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        listener.onSensorAccuracy(sensor, accuracy);
    }

    /**
     * Called when sensor values have changed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d("LIGHT", "value =" + event.values[0]);
        // Example from the start value 0: a reading of 5 gives diff 5 against a threshold of 5/3,
        // so it is taken and reports 0; a later 4 differs by 1 and is dropped; a later 0 differs
        // by 5 and reports 1. A first reading of 0 gives diff 0 and max 0, which is not below the
        // threshold, so it is accepted and reports 0.
        float diff = event.values[0] - distance;
        Log.d("LIGHT", " delta =" + diff);
        float max = Math.max(distance, event.values[0]);
        // ignore changes smaller than a third of the larger reading
        if (Math.abs(diff) < max / 3.0) {
            return;
        }
        previousDistance = distance;
        distance = event.values[0];
        if (previousDistance <= distance) {
            listener.onLightDirectionChanged(0);
        } else {
            listener.onLightDirectionChanged(1);
        }
    }

}
