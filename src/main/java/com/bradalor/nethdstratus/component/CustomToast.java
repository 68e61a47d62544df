package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast.makeText that replaces the message still on screen instead of queueing behind it.
 */
public class CustomToast {

    private static Toast sToast;

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // Cancelling the previous toast makes the new text appear at once.
        if (sToast != null) {
            sToast.cancel();
        }
        // The static field keeps only an application-context toast, never an Activity.
        sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        return sToast;
    }
}
