/*
 * Samples CPU load percentages by running top once on a background thread and parsing its first
 * non-empty line into the shared liveEntry. update appends a timestamped clone of liveEntry only
 * while newEntryReady is set, clears the flag and starts the next top run, which sets the flag
 * again when it finishes. Samples therefore follow the pace of top, not the caller's. liveEntry's
 * fields and the flag are written under the application's syncObject, and the list is the
 * fixed-size window that loadDefault prefills.
 */
package com.mirator.androidsensor.sensorservices;

import android.content.Context;
import android.util.Log;

import com.mirator.androidsensor.MyApplication;
import com.mirator.androidsensor.sensors.CPUStrength;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPUStrengthService extends BaseSensorService {

    public final LinkedList<CPUStrength> cpuStrengths = new LinkedList<>();
    private final CPUStrength liveEntry = new CPUStrength();
    private boolean newEntryReady = false;
    private final Context context;

    public CPUStrengthService(Context context) {
        this.context = context;
        supported = true;
    }

    /**
     * Each figure is parsed on its own. A failed or empty top output, or a missing label, leaves
     * that field at -1.
     */
    private void updateCpuUsageStatistic() {
        String cpuStatistic = null;
        try {
            cpuStatistic = executeTop();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (cpuStatistic == null) {
            cpuStatistic = "";
        }

        // The four fields are written under syncObject, the same lock that start and the worker
        // thread use when they set newEntryReady.
        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
            // matches needs the whole line to fit, so the lazy prefix finds the first label and
            // group 1 keeps its digits. For example, a line with "User 12%, System 5%" gives user
            // 12 and system 5.
            Matcher matcher = Pattern.compile(".*?User\\s+(\\d+)%.*").matcher(cpuStatistic);
            liveEntry.user = matcher.matches() ? Long.parseLong(matcher.group(1)) : -1;

            matcher = Pattern.compile(".*?System\\s+(\\d+)%.*").matcher(cpuStatistic);
            liveEntry.system = matcher.matches() ? Long.parseLong(matcher.group(1)) : -1;

            matcher = Pattern.compile(".*?IOW\\s+(\\d+)%.*").matcher(cpuStatistic);
            liveEntry.iow = matcher.matches() ? Long.parseLong(matcher.group(1)) : -1;

            matcher = Pattern.compile(".*?IRQ\\s+(\\d+)%.*").matcher(cpuStatistic);
            liveEntry.irq = matcher.matches() ? Long.parseLong(matcher.group(1)) : -1;
        }
    }

    /**
     * Returns the first non-empty line of one top run. An IOException returns null, and so does
     * end of stream, where readLine returns null and the loop stops.
     */
    private String executeTop() throws Throwable {
        java.lang.Process p= null;
        BufferedReader in = null;
        String returnString = null;
        try {
            // The -n 1 option makes top print a single refresh and exit, and only its first lines
            // are read.
            p = Runtime.getRuntime().exec("top -n 1");
            in= new BufferedReader(new InputStreamReader(p.getInputStream()));
            do {
                returnString = in.readLine();
            } while (returnString!=null && returnString.contentEquals(""));
        }
        catch (IOException e){
            Log.e("executeTop", "error in getting first line of top");
            e.printStackTrace();
        }
        finally {
            // These steps run on every path, including after an IOException, so the reader is
            // closed and the top process is destroyed whenever they were created.
            if(in!=null){
                try {
                    in.close();
                }
                catch (IOException e){
                    Log.e("executeTop", "error in closing and destroying top process");
                    e.printStackTrace();
                }
            }
            if(p!=null){
                p.destroy();
            }
        }
        return returnString;
    }


    public void start() {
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

    public void update(long timestamp) {
        // The flag is false while a top run is pending, so calls made during that time add nothing
        // and the list keeps its size.
        if (newEntryReady) {
            newEntryReady = false;

            // The stored entry holds the figures from the last finished top run. The first call
            // after start stores liveEntry as it was before any run.
            CPUStrength cpuStrength = liveEntry.makeClone();
            cpuStrength.time = timestamp;
            cpuStrengths.add(cpuStrength);
            // Adding before removeFirst keeps the window at the size loadDefault gave it.
            cpuStrengths.removeFirst();

            // The worker refreshes liveEntry, then raises the flag under the lock, so only a later
            // update takes a new sample.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateCpuUsageStatistic();

                    synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
                        newEntryReady = true;
                    }
                }
            }).start();
        }
    }

    public void updateFromString(String dataPoint) {
        CPUStrength cpuStrength = new CPUStrength();
        cpuStrength.updateFromString(dataPoint);
        cpuStrengths.add(cpuStrength);
        cpuStrengths.removeFirst();
    }

    public void loadDefault() {
        cpuStrengths.clear();
        for (int i = 1; i <= CPUStrength.MAX_ENTRIES; i++) {
            CPUStrength cpuStrength = new CPUStrength();
            // Placeholder times step 1000 back from 0: the entry with i equal to MAX_ENTRIES gets
            // time 0.
            cpuStrength.time = -(CPUStrength.MAX_ENTRIES - i) * 1000;
            cpuStrengths.add(cpuStrength);
        }
    }
}
