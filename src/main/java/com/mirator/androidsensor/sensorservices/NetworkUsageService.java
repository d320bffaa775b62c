/*
 * Records device-wide and mobile byte counters from TrafficStats into a fixed-size rolling window
 * of NetworkUsageMeter entries. start reads the counters once and then raises newEntryReady under
 * the shared syncObject. Each update that sees the flag clones liveEntry into the window, drops
 * the oldest entry, clears the flag and starts a thread that rereads the counters and raises the
 * flag again. The window therefore gains at most one entry per finished refresh, never one per
 * update call.
 */
package com.mirator.androidsensor.sensorservices;

import android.content.Context;
import android.net.TrafficStats;

import com.mirator.androidsensor.MyApplication;
import com.mirator.androidsensor.sensors.NetworkUsageMeter;

import java.util.LinkedList;

public class NetworkUsageService extends BaseSensorService {
    private final NetworkUsageMeter liveEntry = new NetworkUsageMeter();
    public final LinkedList<NetworkUsageMeter> networkUsageMeters = new LinkedList<NetworkUsageMeter>();
    public long maxUsage = 100;
    private final Context context;

    private boolean newEntryReady = false;

    public NetworkUsageService(Context context) {
        this.context = context;
        supported = true;
    }

    private void updateNetworkUsage() {
        // The counters are running totals since boot, so each entry stores cumulative bytes rather
        // than per-interval deltas; a counter the device cannot report comes back as
        // TrafficStats.UNSUPPORTED and is stored as is.
        long mrb = 0, mtb = 0 , trb, ttb;
        trb = TrafficStats.getTotalRxBytes();
        ttb = TrafficStats.getTotalTxBytes();
        mrb = TrafficStats.getMobileRxBytes();
        mtb = TrafficStats.getMobileTxBytes();

        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
            liveEntry.totalReceived = trb;
            liveEntry.totalSent = ttb;
            liveEntry.totalMobileReceived = mrb;
            liveEntry.totalMobileSent = mtb;
        }
    }

    public void start() {
        // preload here
        updateNetworkUsage();
        // Raising the flag only after the counters are read makes the first entry after start hold
        // real totals.
        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
            started = true;
            newEntryReady = true;
        }
    }

    @Override
    public void stop() {
        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
        }
    }

    public void update(long now) {
        if (newEntryReady) {
            newEntryReady = false;
            NetworkUsageMeter s = liveEntry.makeClone();
            s.time = now;
            networkUsageMeters.add(s);
            // Needs loadDefault first: removeFirst on an empty list throws NoSuchElementException.
            networkUsageMeters.removeFirst();

            // Refresh the traffic counters in the background for the next entry
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateNetworkUsage();
                    synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
                        newEntryReady = true;
                    }
                }
            }).start();
        }
    }

    public void updateFromString(String s) {
        NetworkUsageMeter newEntry = new NetworkUsageMeter();
        newEntry.updateFromString(s);
        networkUsageMeters.add(newEntry);
        networkUsageMeters.removeFirst();
    }

    public void loadDefault() {
        networkUsageMeters.clear();
        for (int i = 1; i <= NetworkUsageMeter.MAX_ENTRIES; i += 1) {
            NetworkUsageMeter s = new NetworkUsageMeter();
            // Placeholders here are spaced 1000 apart instead of 50; with MAX_ENTRIES 3 the times
            // are -2000, -1000 and 0.
            s.time = -(NetworkUsageMeter.MAX_ENTRIES - i) * 1000;
            networkUsageMeters.add(s);
        }
    }
}
