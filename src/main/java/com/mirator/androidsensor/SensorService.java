/*
 * Connects the device's sensors to the application's per-sensor service objects and keeps a
 * recording alive in the background. onStartCommand records which sensors exist, registers this
 * service as the listener for each one present, and prepares the notification builder.
 * onSensorChanged then sends every reading, under the application's shared sync object, to the
 * matching live entry, and derives a compass heading from the latest accelerometer and magnetic
 * readings. The recorder's recording flag is checked on each event: when it turns on, the service
 * enters the foreground and takes a partial wake lock; when it turns off, it leaves the foreground
 * and releases the lock.
 */
package com.mirator.androidsensor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

/**
 * This class receives updates from the registered sensors and passes them to the live entries
 * of the matching sensor services. While recording it runs in the foreground and holds a wake lock.
 */
public class SensorService extends Service implements SensorEventListener {
    /**
     * Holds the rotation matrix after remapping, rebuilt on each magnetic event that has a usable
     * rotation; it is read only by getOrientation.
     */
    private final float[] R_out = new float[9];
    private SensorManager sensorManager;

    /**
     * Latest accelerometer values. It stays null until the first accelerometer event, so no
     * compass heading is computed before then.
     */
    private float[] gravity ;


    /**
     * The notification builder field below is created with this as its context at construction
     * time, before onCreate runs.
     */
    Context context = this;

    private NotificationManager mNotificationManager = null;
    /**
     * Shared by setupNotifications, which sets icon, category, visibility, title, time and tap
     * intent, and showRecordingNotification, which adds ticker and text before building.
     */
    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context);


    /**
     * getOrientation writes azimuth, pitch and roll into the first three slots; only slot 0,
     * azimuth in radians, is read.
     */
    private final float[] orientation = new float[9];
    /**
     * Tracks whether the foreground state was entered, so the start and stop of the recording
     * notification run once per change of the recording flag rather than on every event.
     */
    private boolean showingNotification = false;



    /**
     * Obtains the sensor and notification managers.
     */
    @Override
    public void onCreate() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Unregisters sensor listeners and releases a wake lock held for recording.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing only the listener removes its registrations for every sensor registered in
        // onStartCommand.
        sensorManager.unregisterListener(this);
        // No sensor event reaches this service any more to release the lock when recording
        // stops; a service started again takes it again on its first event while recording.
        SharedWakeLock.release();
    }

      /**
       * For each listed sensor type, the default sensor is looked up, its presence is stored in
       * the matching application object's supported flag, and this service registers at the
       * fastest rate only when the sensor exists, so onSensorChanged receives events only from
       * present sensors.
       */
      @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
      /**
       * Checks the availability of each sensor and starts listening to the supported ones.
       */
      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
          super.onStartCommand(intent, flags, startId);
          ((MyApplication) getApplication()).accelerometerService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
          if (((MyApplication) getApplication()).accelerometerService.supported)
              sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

          ((MyApplication) getApplication()).magneticFieldService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
          if (((MyApplication) getApplication()).magneticFieldService.supported)
              sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);

          ((MyApplication) getApplication()).compassService.supported = (((MyApplication) getApplication()).magneticFieldService.supported && ((MyApplication) getApplication()).accelerometerService.supported);

          ((MyApplication) getApplication()).lightService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null);
          if (((MyApplication) getApplication()).lightService.supported)
              sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_FASTEST);

          ((MyApplication) getApplication()).gyroscopeMeterService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);
          if (((MyApplication) getApplication()).gyroscopeMeterService.supported)
              sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);

          ((MyApplication) getApplication()).proximityMeterService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null);
          if (((MyApplication) getApplication()).proximityMeterService.supported)
              sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);

          ((MyApplication) getApplication()).pressureMeterService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null);
          if (((MyApplication) getApplication()).pressureMeterService.supported)
              sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);

          ((MyApplication) getApplication()).humidityService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null);
          if (((MyApplication) getApplication()).humidityService.supported)
              sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_FASTEST);

          ((MyApplication) getApplication()).temperatureService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null);
          if (((MyApplication) getApplication()).temperatureService.supported)
              sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_FASTEST);

          // The step counter type exists only from KitKat on; on older systems its supported flag
          // is not touched here.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              ((MyApplication) getApplication()).stepCounterService.supported = (sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null);
              if (((MyApplication) getApplication()).stepCounterService.supported)
                  sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_FASTEST);
          }

          // Run after the sensors are registered, so the builder has icon, title and tap intent
          // before showRecordingNotification builds from it.
          setupNotifications();

          // Asks the system to recreate the service after it is killed while started.
          return START_STICKY;
      }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupNotifications() {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // Tapping the notification opens FullscreenActivity; CLEAR_TOP with SINGLE_TOP reuses
            // an instance already on top instead of stacking a new one. setWhen stamps the time of
            // this setup call, not the time recording began.
            mNotificationBuilder
                    .setSmallIcon(R.drawable.ic_notification_overlay)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentTitle(getText(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, FullscreenActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While playback is on, live events are dropped entirely, including the recording
        // notification changes below.
        if (!((MyApplication) getApplication()).playback.playback) {
            // Changes of the recording flag are noticed only when a sensor event arrives. Example:
            // recording becomes true, the next event shows the notification and sets
            // showingNotification, and later events skip this branch; when recording becomes
            // false, the next event removes the foreground notification and releases the wake
            // lock.
            if (((MyApplication) getApplication()).recorder.recording && !showingNotification) {
                showingNotification = true;
                showRecordingNotification();
            }
            else if (!((MyApplication) getApplication()).recorder.recording && showingNotification) {
                showingNotification = false;
                stopForeground(true);
                SharedWakeLock.release();
            }

            // Serializes these live-entry updates with any other code that locks the same
            // application object.
            synchronized (((MyApplication) getApplication()).syncObject) {


                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // The reference is kept so a later magnetic event can pair with the most
                    // recent accelerometer reading.
                    gravity = event.values;
                    ((MyApplication) getApplication()).accelerometerService.liveEntry.update(event);
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    float[] geomagnetic = event.values;
                    ((MyApplication) getApplication()).magneticFieldService.liveEntry.update(event);
                    // A heading needs an accelerometer reading first; until one arrives, magnetic
                    // events update only their own live entry.
                    if (gravity != null && geomagnetic != null) {
                        final float[] RR = new float[9];
                        final float[] I = new float[9];
                        // getRotationMatrix returns false when no matrix can be computed, for
                        // instance near free fall, and then the compass entry keeps its previous
                        // value.
                        if (SensorManager.getRotationMatrix(RR, I, gravity, geomagnetic)) {

                            // Remapping with AXIS_Y and AXIS_MINUS_X turns the device frame by 90
                            // degrees before the orientation is read. Azimuth comes back in
                            // radians from -π to π; toDegrees and round give an int from -180 to
                            // 180, so 1.5708 rad becomes 90.
                            SensorManager.remapCoordinateSystem(RR, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, R_out);
                            SensorManager.getOrientation(R_out, orientation);
                            ((MyApplication) getApplication()).compassService.liveEntry.update((int) Math.round(Math.toDegrees(orientation[0])));
                        }
                    }
                } else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                    ((MyApplication) getApplication()).lightService.liveEntry.update(event);
                } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    ((MyApplication) getApplication()).gyroscopeMeterService.liveEntry.update(event);
                } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    ((MyApplication) getApplication()).proximityMeterService.liveEntry.update(event);
                } else if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                    ((MyApplication) getApplication()).pressureMeterService.liveEntry.update(event);
                } else if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
                    ((MyApplication) getApplication()).humidityService.liveEntry.update(event);
                } else if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                    ((MyApplication) getApplication()).temperatureService.liveEntry.update(event);
                } else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                    ((MyApplication) getApplication()).stepCounterService.liveEntry.update(event);
                    ((MyApplication) getApplication()).stepCounterService.latestEntrySaved = false;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The foreground start and wake lock depend on the notification manager being present;
     * showingNotification has already been set by the caller either way.
     */
    private void showRecordingNotification() {
        mNotificationBuilder
                .setTicker("Recording Started")
                .setContentText("Recording");

        if (mNotificationManager != null) {
            // The notify call and startForeground use the same id, so both calls refer to one
            // notification rather than posting two.
            mNotificationManager.notify(MyApplication.RECORD_NOTIFICATION_ID, mNotificationBuilder.build());

            startForeground(MyApplication.RECORD_NOTIFICATION_ID, mNotificationBuilder.build());
            // A partial wake lock keeps the CPU running, so sensor events keep arriving while the
            // screen is off.
            obtainWakeLock();
        }
    }


    /**
     * This is needed to effectively disable the sleep of
     * the CPU while the recording is going on.
     */
    private void obtainWakeLock() {
        // SharedWakeLock replaces any earlier lock and makes it non-reference-counted, so the
        // single release in onSensorChanged or onDestroy frees it.
        SharedWakeLock.acquire(this, PowerManager.PARTIAL_WAKE_LOCK);
    }

}
