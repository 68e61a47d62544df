package com.bradalor.nethdstratus.devicemanager;

/**
 * What a channel may request from the device: once a sub-stream start has failed, the channel
 * keeps to the main stream.
 */
public class StreamConfig
{
    /**
     * Starts true and nothing here sets it back, so the main-stream fallback lasts as long as this
     * object.
     */
    private boolean mIsSupportSubStream = true;

    public void setNotSupportSubStream()
    {
        mIsSupportSubStream = false;
    }

    public boolean isSupportSubStream()
    {
        return mIsSupportSubStream;
    }
}
