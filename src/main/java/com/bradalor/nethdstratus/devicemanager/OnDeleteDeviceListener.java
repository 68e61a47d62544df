package com.bradalor.nethdstratus.devicemanager;

/**
 * Listener fires when device is deleted.
 */
public interface OnDeleteDeviceListener
{
    /**
     * notify listener which device will be deleted now.
     * 
     * @param deviceId Delete device id.
     */
    public void onDevice(long deviceId);
}
