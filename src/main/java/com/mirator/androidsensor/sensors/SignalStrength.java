/*
 * Holds one phone signal sample, a strength, a level and a type name, with its timestamp. The
 * values are set through update or parsed from text. toDataString writes strength, level and type
 * without the time, and updateFromString reads the same fields after a leading time. A time-only
 * line restores the defaults of -1, -1 and an empty type, and getCalculatedLevel reduces the pair
 * to a level from 0 to 4.
 */
package com.mirator.androidsensor.sensors;

import java.util.Locale;

public class SignalStrength {
    public volatile long time;

    private int signalStrength;
    private int signalLevel;
    private String signalType;

    public SignalStrength() {
        this.signalStrength = -1;
        this.signalLevel = -1;
        this.signalType = "";

        time = 0;
    }

    public void update(int signalStrength, int signalLevel, String signalType) {
        this.signalStrength = signalStrength;
        this.signalLevel = signalLevel;
        this.signalType = signalType;
    }

    public SignalStrength makeClone() {
        SignalStrength clone = new SignalStrength();
        clone.time = this.time;
        clone.signalStrength = this.signalStrength;
        clone.signalLevel = this.signalLevel;
        clone.signalType = this.signalType;
        return clone;
    }

    public void updateFromString(String data) {
        // The limit keeps a trailing empty type as a fourth field.
        String[] parts = data.split(",", -1);

        this.time = Long.valueOf(parts[0]);

        if (parts.length == 1) {
            this.signalStrength = -1;
            this.signalLevel = -1;
            this.signalType = "";
        } else {
            this.signalStrength = Integer.valueOf(parts[1]);
            this.signalLevel = Integer.valueOf(parts[2]);
            this.signalType = parts[3];
        }
    }


    /**
     * A positive stored level is returned as is. Otherwise the strength is bucketed: 6 gives 1, 10
     * gives 3 and 11 or more gives 4, while the default -1 or anything under 5 gives 0.
     */
    public int getCalculatedLevel(){

        if(signalLevel>0){
            return signalLevel;
        }

        if(signalStrength<5){
            return 0;
        }else if(signalStrength<7){
            return 1;
        }else if(signalStrength<9){
            return 2;
        }else if(signalStrength<11){
            return 3;
        }else{
            return 4;
        }
    }

    public String toDataString() {
        return String.format(Locale.US, "%d,%d,%s", signalStrength, signalLevel, signalType);
    }
}
