/*
 * Holds one instance of each sensor service, plus the recorder and the playback, for the whole
 * app, and drives them from a single java.util.Timer. startSensors starts the services that need
 * explicit starting and schedules a tick every 50 ms. Each tick takes syncObject, updates the fast
 * sensors on every accepted tick and the rest about once a second, appends their newest values to
 * the recorder while recording, moves the playback, and sends one local broadcast describing what
 * changed. loadDefaultValues resets every service and the time base, and startRecording writes one
 * header per sensor key before ticks append rows. Recording start, recording stop, reset and the
 * tick all hold the same lock, so they never interleave.
 */
package com.mirator.androidsensor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.mirator.androidsensor.sensorservices.AccelerometerService;
import com.mirator.androidsensor.sensorservices.BatteryLevelService;
import com.mirator.androidsensor.sensorservices.CPUStrengthService;
import com.mirator.androidsensor.sensorservices.CompassService;
import com.mirator.androidsensor.sensorservices.GpsService;
import com.mirator.androidsensor.sensorservices.GyroscopeMeterService;
import com.mirator.androidsensor.sensorservices.HumidityService;
import com.mirator.androidsensor.sensorservices.LightService;
import com.mirator.androidsensor.sensorservices.MagneticFieldService;
import com.mirator.androidsensor.sensorservices.MemoryUsageService;
import com.mirator.androidsensor.sensorservices.NetworkUsageService;
import com.mirator.androidsensor.sensorservices.PressureMeterService;
import com.mirator.androidsensor.sensorservices.ProximityMeterService;
import com.mirator.androidsensor.sensorservices.SignalStrengthService;
import com.mirator.androidsensor.sensorservices.SoundMeterService;
import com.mirator.androidsensor.sensorservices.StepCounterService;
import com.mirator.androidsensor.sensorservices.TemperatureService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Contains data available to the whole application, such as the sensor services,
 * the recorder and the playback.
 */
public class MyApplication extends Application {

    /**
     * Period in milliseconds of the update timer; a tick is skipped when it comes less than 25 ms,
     * half this period, after the last accepted one.
     */
    public static final int TIMEOUT_INTERVAL = 50;
    /**
     * Milliseconds between slow updates, which refresh the slower sources and set the slowUpdate
     * extra of the broadcast to true.
     */
    public static final int SLOW_TIMEOUT_INTERVAL = 1000;

    /**
     * Not final, so it can be switched at run time; while it is false, isProVersion always returns
     * false and setProVersion does nothing.
     */
    public static boolean ALLOW_IN_APP_PURCHASES = false;

    /**
     * stopRecording cancels the recording notification by this id.
     */
    public static final int RECORD_NOTIFICATION_ID = 123;

    /**
     * Action of the local broadcast sent on each processed tick, which carries the boolean extras
     * mustReload and slowUpdate.
     */
    public final static String SENSOR_UPDATE_INTENT = "com.lpellis.sensorlab.sensors.accelation";
    /**
     * Action broadcast by setProVersion after the stored flag is written; the intent has no
     * extras.
     */
    public static final String PRO_VERSION_INTENT = "com.lpellis.sensorlab.sensors.pro";

    /**
     * One intent is reused for every broadcast, so its extras are overwritten on each tick rather
     * than built fresh. Each tick sends a copy, as receivers read it later on the main thread.
     */
    private Intent intent;

    /**
     * Playback and recording must not be active together; a tick that finds both active throws.
     */
    public final Playback playback;
    public final Recorder recorder;

    // locks access to all services
    public final Object syncObject;

    /**
     * the different sensor services
     */
    public final AccelerometerService accelerometerService;
    /**
     * Not final because it needs a Context, so like the other non-final services it is created in
     * onCreate instead of the constructor.
     */
    public SoundMeterService soundMeterService;
    public final MagneticFieldService magneticFieldService;
    public final CompassService compassService;
    public final LightService lightService;
    public final GyroscopeMeterService gyroscopeMeterService;
    public final ProximityMeterService proximityMeterService;
    public final PressureMeterService pressureMeterService;
    public final TemperatureService temperatureService;
    public final HumidityService humidityService;
    public GpsService gpsService;
    public final StepCounterService stepCounterService;
    public SignalStrengthService signalStrengthService;
    public BatteryLevelService batteryLevelService;
    public CPUStrengthService cpuStrengthService;
    public MemoryUsageService memoryUsageService;
    public NetworkUsageService networkUsageService;

    /**
     * Milliseconds since timerStart at the last tick that passed the 25 ms check; every update
     * call receives it as the sample time.
     */
    private long newTime;
    /**
     * Value of newTime at the last slow update; it is zero after loadDefaultValues, so the first
     * slow update comes once newTime reaches 1000.
     */
    private long slowUpdateTime;
    /**
     * Wall-clock start of the current time base; loadDefaultValues resets it, which restarts
     * newTime near zero.
     */
    private long timerStart;
    // periodically updates the sensors and notifies the UI
    private Timer updateTimer;
    /**
     * Lets startSensors and stopSensors run their bodies once per cycle, so the timer is never
     * scheduled twice or cancelled before it exists.
     */
    public boolean sensorsRunning;
    /**
     * Set true after each broadcast; nothing in this class sets it back to false. While it is true
     * and no recording runs, ticks still advance newTime and slowUpdateTime but update, record and
     * broadcast nothing.
     */
    public boolean busy = false;

    private final String TAG = "sensorlab";

    /**
     * Only services that need no Context are built here; an Application gets its base context
     * after construction, so the context-bound services wait for onCreate.
     */
    public MyApplication() {
        this.accelerometerService = new AccelerometerService();
        this.compassService = new CompassService();
        this.gyroscopeMeterService = new GyroscopeMeterService();
        this.humidityService = new HumidityService();
        this.lightService = new LightService();
        this.magneticFieldService = new MagneticFieldService();
        this.newTime = 0;
        this.playback = new Playback(this);
        this.pressureMeterService = new PressureMeterService();
        this.proximityMeterService = new ProximityMeterService();
        this.recorder = new Recorder(this);
        this.sensorsRunning = false;
        this.slowUpdateTime = 0;
        this.stepCounterService = new StepCounterService();
        this.syncObject = new Object();
        this.temperatureService = new TemperatureService();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once and reused for every tick broadcast.
        this.intent = new Intent(SENSOR_UPDATE_INTENT);

        this.gpsService = new GpsService(this.getApplicationContext());
        this.signalStrengthService = new SignalStrengthService(this.getApplicationContext());
        this.batteryLevelService = new BatteryLevelService(this.getApplicationContext());
        this.cpuStrengthService = new CPUStrengthService(this.getApplicationContext());
        this.memoryUsageService = new MemoryUsageService(this.getApplicationContext());
        this.networkUsageService = new NetworkUsageService(this.getApplicationContext());
        this.soundMeterService = new SoundMeterService(this.getApplicationContext());

        // Must come after the services above are created, since it calls loadDefault on every
        // service, these included.
        loadDefaultValues();
    }

    public static final int RC_REQUEST = 10101;
    public static final String SKU_SENSORLAB_PRO = "sensorlab_pro";

    private static final String PREF_FILE = "com.lpellis.preferencesfile";

    /**
     * Returns whether the user has decided to purchase the full version or not.
     */
    public boolean isProVersion() {
        if (ALLOW_IN_APP_PURCHASES) {
            // Mode 0 is Context.MODE_PRIVATE; the flag is stored under the SKU name as its key and
            // reads as false when it was never written.
            SharedPreferences settings = getSharedPreferences(PREF_FILE, 0);
            return settings.getBoolean(SKU_SENSORLAB_PRO, false);
        }

        return false;
    }

    public void setProVersion(boolean state) {
        if (ALLOW_IN_APP_PURCHASES) {
            Log.d(TAG, "Setting pro version: " + String.valueOf(state));

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so isProVersion sees the new value immediately.
            SharedPreferences.Editor edit = getSharedPreferences(PREF_FILE, 0).edit();
            edit.putBoolean(SKU_SENSORLAB_PRO, state);
            edit.apply();

            // The intent carries no state, so a receiver must call isProVersion to learn the new
            // value.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(PRO_VERSION_INTENT));
        }
    }

    public void startSensors() {
        // Only the eight services listed here get start and stop calls in this class; the others
        // are driven only by the tick's update calls.
        if (!this.sensorsRunning) {
            this.sensorsRunning = true;

            this.soundMeterService.start();
            // GPS is requested at the high-accuracy priority of the location API.
            this.gpsService.start(LocationRequest.PRIORITY_HIGH_ACCURACY);
            this.signalStrengthService.start();
            this.batteryLevelService.start();
            this.cpuStrengthService.start();
            this.memoryUsageService.start();
            this.networkUsageService.start();
            this.compassService.start();

            // The timer is scheduled last, so the first tick finds the services already started.
            startTimers();
        }
    }

    /**
     * stops updating the sensors
     */
    public void stopSensors() {
        // Does nothing when sensors are not running, which also keeps updateTimer from being used
        // before startTimers has created it.
        if (this.sensorsRunning) {
            this.soundMeterService.stop();
            this.sensorsRunning = false;
            this.gpsService.stop();
            this.signalStrengthService.stop();
            this.batteryLevelService.stop();
            this.cpuStrengthService.stop();
            this.memoryUsageService.stop();
            this.networkUsageService.stop();
            this.compassService.stop();

            // Cancelling stops future ticks, but a tick already running finishes its work.
            updateTimer.cancel();
        }
    }

    public void loadDefaultValues() {
        synchronized (syncObject) {
            // Restarting the time base makes the next updatedTime small, and the absolute value in
            // the skip check still lets it through: newTime 5000 followed by updatedTime 60 gives
            // a delta of 4940.
            this.timerStart = System.currentTimeMillis();
            // Reset together with timerStart so the slow schedule restarts from zero instead of
            // waiting for newTime to reach its old value again.
            this.slowUpdateTime = 0;

            this.accelerometerService.loadDefault();
            this.soundMeterService.loadDefault();
            this.magneticFieldService.loadDefault();
            this.lightService.loadDefault();
            this.gyroscopeMeterService.loadDefault();
            this.proximityMeterService.loadDefault();
            this.pressureMeterService.loadDefault();
            this.temperatureService.loadDefault();
            this.stepCounterService.loadDefault();
            this.gpsService.loadDefault();
            this.signalStrengthService.loadDefault();
            this.humidityService.loadDefault();
            this.batteryLevelService.loadDefault();
            this.cpuStrengthService.loadDefault();
            this.memoryUsageService.loadDefault();
            this.networkUsageService.loadDefault();
            this.compassService.loadDefault();
        }
    }

    /**
     * Stops recording sensor data
     */
    public void stopRecording() {
        // Taking the tick's lock means no row can be appended between stopping the recorder and
        // saving its data.
        synchronized (syncObject) {
            // stop recording
            this.recorder.stop();

            // remove notification
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(RECORD_NOTIFICATION_ID);

            // save data
            this.recorder.saveDataToFile();
        }
    }

    /**
     * Starts recording sensor data
     */
    public void startRecording() {
        // The lock keeps a tick from adding rows between recorder.start and the header lines
        // below.
        synchronized (syncObject) {
            // prepare the recorder
            this.recorder.start();

            // Each call adds the header for one sensor key; these keys must match the ones the
            // tick passes to addData, or headers and rows end up under different keys.
            this.recorder.addData("accelerometer", "time,x,y,z");
            this.recorder.addData("soundlevel", "time,dB(SPL)");
            this.recorder.addData("gyroscope", "time,x,y,z");
            this.recorder.addData("magneticfield", "time,x,y,z");
            this.recorder.addData("light", "time,lx");
            this.recorder.addData("proximity", "time,distance");
            this.recorder.addData("steps", "time,steps");
            this.recorder.addData("pressure", "time,hPa");
            this.recorder.addData("humidity", "time,relative humidity");
            this.recorder.addData("temperature", "time,ambient temperature(C)");
            this.recorder.addData("gps", "time,lat,lng,accuracy,altitude,speed,satellites in view,satellites in use");
            this.recorder.addData("signalstrength", "time,strength,level,source");
            this.recorder.addData("batterylevel", "time,level,voltage(mV),temperature(C),current(avg),current(instantaneous),charging");
            this.recorder.addData("cpu", "time,USER,SYSTEM,IOW,IRQ");
            this.recorder.addData("memory", "time,available,total");
            this.recorder.addData("compass", "time,azimuth");
            this.recorder.addData("network", "time,total received,total sent,mobile received,mobile sent");
        }
    }

    /**
     * starts the timer which updates the sensors in the UI
     */
    private void startTimers() {
        // A fresh Timer on every start, because a cancelled java.util.Timer cannot accept new
        // tasks.
        updateTimer = new Timer();

        // With a delay of 0 the first run is due at once, and it blocks on syncObject until this
        // method has finished scheduling.
        synchronized (syncObject) {
            updateTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // The whole tick runs under the lock, like every other reader and writer of the
                    // services, the recorder and the playback.
                    synchronized (syncObject) {
                        boolean slowUpdate;
                        long updatedTime;

                        // An exception thrown from a TimerTask ends the Timer's thread, so no
                        // further ticks run until startTimers creates a new Timer.
                        if (playback.playback && recorder.recording) {
                            throw new RuntimeException("Cannot be playback and recording simultaneously");
                        }

                        // update posttime since starttime
                        updatedTime = System.currentTimeMillis() - timerStart;

                        // check if the newTime increased, else skip
                        if (Math.abs(updatedTime - newTime) < 25) {
                            Log.d("xx", "Skipping due to too small time delta");

                            return;
                        }

                        // update time since the timer start
                        newTime = updatedTime;

                        slowUpdate = false;
                        // For example, slowUpdateTime 1000 and newTime 2010 give 1010, which is at
                        // least 1000, so this tick is slow and the next slow tick comes at newTime
                        // 3010 or later.
                        if (newTime - slowUpdateTime >= SLOW_TIMEOUT_INTERVAL) {
                            slowUpdateTime = newTime;
                            slowUpdate = true;
                        }
                        // Recording overrides busy, so rows are written on every accepted tick
                        // even while busy is set.
                        if (!busy || recorder.recording) {
                            // During playback no live sensor is updated; the tick only moves the
                            // playback position further down.
                            if (!playback.playback) {
                                if (soundMeterService.supported) {
                                    soundMeterService.update(newTime);
                                }
                                if (accelerometerService.supported) {
                                    accelerometerService.update(newTime);
                                }
                                if (magneticFieldService.supported) {
                                    magneticFieldService.update(newTime);
                                }
                                if (lightService.supported) {
                                    lightService.update(newTime);
                                }
                                if (gyroscopeMeterService.supported) {
                                    gyroscopeMeterService.update(newTime);
                                }
                                if (proximityMeterService.supported) {
                                    proximityMeterService.update(newTime);
                                }
                                if (compassService.supported) {
                                    compassService.update(newTime);
                                }

                                // The slower sources are updated only on slow ticks, roughly once
                                // per second.
                                if (slowUpdate) {
                                    if (gpsService.supported) {
                                        gpsService.update(newTime);
                                    }
                                    if (pressureMeterService.supported) {
                                        pressureMeterService.update(newTime);
                                    }
                                    if (signalStrengthService.supported) {
                                        signalStrengthService.update(newTime);
                                    }
                                    if (batteryLevelService.supported) {
                                        batteryLevelService.update(newTime);
                                    }
                                    if (stepCounterService.supported) {
                                        stepCounterService.update(newTime);
                                    }
                                    if (temperatureService.supported) {
                                        temperatureService.update(newTime);
                                    }
                                    if (humidityService.supported) {
                                        humidityService.update(newTime);
                                    }
                                    if (cpuStrengthService.supported) {
                                        cpuStrengthService.update(newTime);
                                    }
                                    if (memoryUsageService.supported) {
                                        memoryUsageService.update(newTime);
                                    }
                                    if (networkUsageService.supported) {
                                        networkUsageService.update(newTime);
                                    }
                                }
                            }

                            // mustReload is cleared on every tick because the intent is reused; it
                            // stays true only on a tick where the playback jumped.
                            intent.putExtra("mustReload", false);
                            intent.putExtra("slowUpdate", slowUpdate);

                            if (playback.playback) {
                                // do not update the timer when paused
                                if (playback.paused) {
                                    // Returning here also skips setting busy and sending the
                                    // broadcast, so a paused playback sends no updates.
                                    return;
                                }

                                // ask the UI to reload all data when the playback position jumped
                                if (playback.seekToTime(System.currentTimeMillis() - playback.startTime)) {
                                    Log.d("app", "must load all accelerometerData");
                                    intent.putExtra("mustReload", true);
                                }
                            }

                            // Each row is the newest entry in the service's list, formatted by its
                            // toDataString.
                            if (recorder.recording) {
                                if (accelerometerService.supported) {
                                    recorder.addData("accelerometer", accelerometerService.accelerometers.getLast().toDataString());
                                }
                                if (soundMeterService.supported) {
                                    recorder.addData("soundlevel", soundMeterService.soundMeters.getLast().toDataString());
                                }
                                if (magneticFieldService.supported) {
                                    recorder.addData("magneticfield", magneticFieldService.magneticFields.getLast().toDataString());
                                }
                                if (gyroscopeMeterService.supported) {
                                    recorder.addData("gyroscope", gyroscopeMeterService.gyroscopeMeters.getLast().toDataString());
                                }
                                if (lightService.supported) {
                                    recorder.addData("light", lightService.lightMeters.getLast().toDataString());
                                }
                                if (proximityMeterService.supported) {
                                    recorder.addData("proximity", proximityMeterService.proximityMeters.getLast().toDataString());
                                }
                                if (compassService.supported) {
                                    recorder.addData("compass", compassService.compassMeters.getLast().toDataString());
                                }

                                if (slowUpdate) {
                                    // GPS is written only after its list holds at least one entry.
                                    if (gpsService.supported && gpsService.gpsMeters.size() > 0) {
                                        recorder.addData("gps", gpsService.gpsMeters.getLast().toDataString());
                                    }
                                    if (pressureMeterService.supported) {
                                        recorder.addData("pressure", pressureMeterService.pressureMeters.getLast().toDataString());
                                    }
                                    // Signal strength and steps are written only when a new entry
                                    // arrived since the last write, so repeated values are not
                                    // duplicated in the file; signal strength once it has one.
                                    if (!signalStrengthService.latestEntrySaved && signalStrengthService.supported && signalStrengthService.signalStrengths.size() > 0) {
                                        recorder.addData("signalstrength", signalStrengthService.signalStrengths.getLast().toDataString());
                                        signalStrengthService.latestEntrySaved = true;
                                    }
                                    if (batteryLevelService.supported) {
                                        recorder.addData("batterylevel", batteryLevelService.batteryLevels.getLast().toDataString());
                                    }
                                    if (!stepCounterService.latestEntrySaved && stepCounterService.supported) {
                                        recorder.addData("steps", stepCounterService.stepCounters.getLast().toDataString());
                                        stepCounterService.latestEntrySaved = true;
                                    }
                                    if (temperatureService.supported) {
                                        recorder.addData("temperature", temperatureService.temperatureMeters.getLast().toDataString());
                                    }
                                    if (humidityService.supported) {
                                        recorder.addData("humidity", humidityService.humidityMeters.getLast().toDataString());
                                    }
                                    if (cpuStrengthService.supported) {
                                        recorder.addData("cpu", cpuStrengthService.cpuStrengths.getLast().toDataString());
                                    }
                                    if (memoryUsageService.supported) {
                                        recorder.addData("memory", memoryUsageService.memoryUsageMeters.getLast().toDataString());
                                    }
                                    if (networkUsageService.supported) {
                                        recorder.addData("network", networkUsageService.networkUsageMeters.getLast().toDataString());
                                    }
                                }
                            }

                            // Set before sending, so later ticks stay idle until busy is cleared,
                            // unless a recording is running.
                            busy = true;
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(intent));
                        }
                    }
                }
            }, 0, TIMEOUT_INTERVAL);
        }
    }
}
