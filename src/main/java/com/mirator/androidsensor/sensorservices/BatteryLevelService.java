/*
 * Records battery samples in a list that only grows. Each update reads the sticky battery-changed
 * broadcast and, on Lollipop or later, the BatteryManager current properties, then appends one
 * timestamped BatteryLevel. updateFromString appends a parsed entry the same way, and loadDefault
 * only empties the list instead of prefilling it. The service is marked supported in its
 * constructor, and its start and stop do nothing.
 */
package com.mirator.androidsensor.sensorservices;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.mirator.androidsensor.sensors.BatteryLevel;

import java.util.LinkedList;

public class BatteryLevelService extends BaseSensorService {

    public final LinkedList<BatteryLevel> batteryLevels = new LinkedList<>();

    private BatteryManager mBatteryManager;
    private final Context context;

    public BatteryLevelService(Context context) {
        this.context = context;
        supported = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        }
    }

    @Override
    protected int max_entries() {
        // The list only grows, so playback takes no placeholder slots.
        return 0;
    }

    public void start() {
    }

    @Override
    public void stop() {
    }

    public void update(long timestamp) {
        BatteryLevel batteryLevel = new BatteryLevel();
        batteryLevel.time = timestamp;

        // Both currents stay -1 when no BatteryManager was obtained or the platform is older than
        // Lollipop.
        Long currentNow = -1L;
        Long avgCurrent = -1L;
        if (mBatteryManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            avgCurrent = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
            currentNow = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        }

        // Registering a null receiver returns the current sticky battery intent without listening
        // for changes. A null result makes every reading below 0.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus == null ? 0 : batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus == null ? 0 : batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int temperature = batteryStatus == null ? 0 : batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int voltage = batteryStatus == null ? 0 : batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        int charging = batteryStatus == null ? 0 : batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // A scale of 0, which also covers the null-intent case, becomes 1 so the division stays
        // finite. For example, level 37 over scale 50 rounds to 74 percent.
        if(scale==0) scale=1;

        level = Math.round((level / (float) (scale)) * 100.0f);

        // The temperature extra is in tenths of a degree, so 253 becomes 25.3. Any nonzero plugged
        // value counts as charging.
        batteryLevel.update(level,voltage,temperature/10f,avgCurrent,currentNow,charging!=0);

        batteryLevels.add(batteryLevel);
    }

    public void updateFromString(String dataPoint) {
        BatteryLevel batteryLevel = new BatteryLevel();
        batteryLevel.updateFromString(dataPoint);
        batteryLevels.add(batteryLevel);
    }

    public void loadDefault() {
        batteryLevels.clear();
    }
}
