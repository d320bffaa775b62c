/*
 * Listens for cellular signal-strength changes through TelephonyManager and appends a time-stamped
 * SignalStrength entry when a change has arrived since the last update. start registers
 * mSignalListener under the shared syncObject and stop unregisters it. The listener turns each
 * reading into one strength value, a level and a type name, writes them into liveEntry and raises
 * newEntryReady. update clones liveEntry only while the flag is set, so nothing is added between
 * callbacks and several callbacks between two update calls give one entry.
 */
package com.mirator.androidsensor.sensorservices;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mirator.androidsensor.MyApplication;
import com.mirator.androidsensor.sensors.SignalStrength;

import java.util.LinkedList;

public class SignalStrengthService extends BaseSensorService {
    private final SignalStrength liveEntry = new SignalStrength();
    public final LinkedList<com.mirator.androidsensor.sensors.SignalStrength> signalStrengths =
            new LinkedList<>();
    private final Context context;
    private TelephonyManager mTelManager;
    private boolean newEntryReady = false;

    public SignalStrengthService(Context context) {
        this.context = context;
        supported = true;
    }

    @Override
    protected int max_entries() {
        // The list only grows, so playback takes no placeholder slots.
        return 0;
    }

    public void start() {
        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
            // The service comes from the application context, so the listener registration is not
            // tied to the context passed in.
            mTelManager = (TelephonyManager) context.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
            mTelManager.listen( mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
            started = true;
        }
    }

    @Override
    public void stop() {
        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
            // Calling stop before start finds mTelManager null and does nothing.
            if (mTelManager != null)
                mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private final PhoneStateListener mSignalListener = new PhoneStateListener(){
        @Override
        public void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength){
            // Strength 0 and an empty type remain when a non-GSM reading reports neither a
            // negative EVDO nor a negative CDMA dBm.
            int mStrength = 0;
            String signalType = "";
            if(signalStrength.isGsm()) {
                mStrength = signalStrength.getGsmSignalStrength();
                signalType = "gsm";
            } else {
                // EVDO takes precedence over CDMA when both report a negative dBm; for example -85
                // dBm later becomes round((-85 + 113) / 2) = 14.
                int ss = -1;
                if (signalStrength.getEvdoDbm() <0) {
                    ss = signalStrength.getEvdoDbm();
                    signalType = "evdo";
                } else if (signalStrength.getCdmaDbm() < 0) {
                    ss = signalStrength.getCdmaDbm();
                    signalType = "cdma";
                }
                // Convert dBm to an ASU-like value
                if (ss < 0)
                    mStrength = Math.round((ss + 113.0f) / 2.0f);
            }

            // Stays -1 below API level 23, where getLevel is not available.
            int level = -1;
            if (Build.VERSION.SDK_INT >= 23) {
                level = signalStrength.getLevel();
            }
            // Besides liveEntry and the flag, this also clears latestEntrySaved on the service
            // instance held by MyApplication, all under one lock.
            synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
                newEntryReady = true;
                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                myApplication.signalStrengthService.latestEntrySaved = false;
                liveEntry.update(mStrength, level, signalType);
            }
            super.onSignalStrengthsChanged(signalStrength);
        }
    };

    public void update(long now) {
        if (newEntryReady) {
            newEntryReady = false;
            com.mirator.androidsensor.sensors.SignalStrength s = liveEntry.makeClone();
            s.time = now;
            // Nothing is removed, so unlike the rolling-window services the list grows with each
            // new reading.
            signalStrengths.add(s);
        }
    }

    public void updateFromString(String s) {
        com.mirator.androidsensor.sensors.SignalStrength sig = new com.mirator.androidsensor.sensors.SignalStrength();
        sig.updateFromString(s);
        signalStrengths.add(sig);

    }

    public void loadDefault() {
        // Seeds no placeholders, consistent with max_entries returning zero.
        signalStrengths.clear();

    }
}
