/*
 * Starts SensorService whenever this receiver gets a broadcast; onReceive does not test the
 * intent's action, so START_SENSORS is not checked here.
 */
package com.mirator.androidsensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartSensorsReceiver extends BroadcastReceiver {

    public static final String START_SENSORS = "com.example.sensorlab.START_SENSORS";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("xx", "StartSensorsReceiver.onReceive");
        Intent serviceIntent = new Intent(context, SensorService.class);
        context.startService(serviceIntent);
    }
}
