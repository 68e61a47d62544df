/*
 * Builds the confirmation dialog shown before a device is removed. Its message names the device.
 * OK reports the ID through OnDeleteDeviceListener.onDevice, and Cancel only closes the dialog.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bradalor.nethdstratus.R;

/**
 * Dialogs of the device manager.
 */
public class BuildDeviceDialog
{
    /**
     * Asks before a delete; OK hands the device's ID to the listener.
     */
    public static Dialog buildDeleteDeviceDialog(final OnDeleteDeviceListener listener, Context ctx,
        String deviceName, final long deviceID)
    {
        // The dialog is only created here, so the caller must show it. deviceName fills the
        // placeholder in the device_delete_message string.
        return new AlertDialog.Builder(ctx)
            .setTitle(R.string.delete_device)
            .setMessage(ctx.getString(R.string.device_delete_message, deviceName))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The listener gets only the captured ID, not the name.
                    listener.onDevice(deviceID);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();
    }
}
