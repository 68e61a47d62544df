package com.bradalor.nethdstratus.util;

import com.bradalor.nethdstratus.global.GlobalApplication;

/**
 * Holds the last SDK error code for the code that reads it later (0 = no error).
 */
public class ErrorManager
{
    private static final ErrorManager mInstance = new ErrorManager();

    /**
     * volatile, so a code set on an SDK or worker thread is seen by the thread that reads it
     * later.
     */
    private volatile int mLastError = 0;

    private ErrorManager()
    {
    }

    public static ErrorManager getInstace()
    {
        return mInstance;
    }

    public void setLastError(int error)
    {
        mLastError = error;
    }

    public int getLastError()
    {
        return mLastError;
    }

    /**
     * Static; needs the application instance and its info manager to exist.
     */
    public static String getErrorString(int code)
    {
        return GlobalApplication.getInstance().getInfoManager().getErrorStringByID(code);
    }
}
