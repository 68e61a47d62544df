package com.bradalor.nethdstratus.playback;

import java.util.Calendar;

/**
 * One recorded file found by a search: its start and stop time (the time bar needs no file type).
 * The calendars are kept as given and never changed here.
 */
public class FileInfo {

    private final Calendar mStartTime;
    private final Calendar mStopTime;

    /**
     * fileType is accepted but not stored. The getters return the caller's own Calendar objects,
     * so changes made by the caller show up here.
     */
    public FileInfo(int fileType, Calendar startTime, Calendar stopTime) {
        mStartTime = startTime;
        mStopTime = stopTime;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public Calendar getStopTime() {
        return mStopTime;
    }
}
