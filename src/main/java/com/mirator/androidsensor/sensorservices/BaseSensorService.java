package com.mirator.androidsensor.sensorservices;

public abstract class BaseSensorService {
    public boolean latestEntrySaved = false;
    boolean started = false;
    public boolean supported = false;

    private String[] playbackData;
    private int[] playbackOffset;

    public abstract void stop();

    int max_entries(){
        return 100;
    }

    /**
     * Returns the entry just before the first offset greater than time, or the last entry if none
     * is greater, so a series holds its last value until the recording ends.
     */
    public int playbackSeekIndex(long time) {
        int index = playbackOffset.length-1;

        for(int i=1;i<playbackOffset.length; i++){
            if(playbackOffset[i]>time){
                index = i-1;
                break;
            }
        }

        return index;
    }

    /**
     * Negative indices clamp to 0, so the first placeholder stands for them.
     */
    public String getPlaybackData(int index) {
        if (index <= 0) {
            index = 0;
        }

        if (index < 0 || index >= playbackOffset.length) {
            return "";
        }

        return playbackData[index];
    }

    public long playbackGetLength(){
        return playbackOffset[playbackOffset.length-1];
    }

    /**
     * The first line is skipped as a header. Offsets are prefixed with 100 placeholder times from
     * -5000 to -50, so 100 data lines make 199 slots.
     */
    public void loadPlaybackData(String data) {
        String[] entries = data.split("\n");

        playbackOffset = new int[entries.length-1+max_entries()];
        playbackData= new String[entries.length-1+max_entries()];

        for(int i=0;i<max_entries();i++){
            playbackOffset[i]  = -(max_entries()-i)*50;
            playbackData[i]  = String.valueOf(playbackOffset[i]);
        }

        for(int i=1;i<entries.length;i++){
            playbackOffset[i-1+max_entries()]  = Integer.parseInt(entries[i].split(",")[0]);
            playbackData[i-1+max_entries()] = entries[i];
        }
    }

}
