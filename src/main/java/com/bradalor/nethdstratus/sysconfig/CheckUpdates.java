/*
 * Checks for a newer version of the app. startCheckUpdatesTask shows a progress dialog for a
 * manual check and runs a VersionQuerySession on a new thread; postResult moves the outcome to the
 * main thread through a Handler. onResult then saves any listing to preferences, compares its
 * version code with the installed one, tells the callback, and shows either the update dialog or,
 * for a manual check, a toast. isAuto and the callback live in fields, so starting a second check
 * before the first returns replaces them.
 */
package com.bradalor.nethdstratus.sysconfig;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.CustomToast;

/**
 * Asks the store, off the UI thread, for the app's newest listing; stores it in the "system_config"
 * preferences, reports it on the UI thread and offers a newer version in a dialog. The automatic
 * check (isAuto) says nothing unless there is a newer version.
 */
public class CheckUpdates {

    private static final String TAG = "CheckUpdates";

    private final Context mContext;
    /**
     * Bound to the main looper, so onResult runs on the UI thread even though the query answers on
     * the worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsAuto;
    private ICheckUpdateCallback mCallback;
    private ProgressDialog mProgress;

    public CheckUpdates(Context context) {
        mContext = context;
    }

    /**
     * The query session is built from the ANDROID_ID, so a null or empty id means no query.
     */
    public static boolean isUpdateQuerySupported(Context context) {
        String androidId = getAndroidId(context);
        return androidId != null && androidId.length() > 0;
    }

    /**
     * Returns 0 when the package lookup fails, so any listing with a positive version code then
     * counts as newer.
     */
    public static int getCurVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            return 0;
        }
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void startCheckUpdatesTask(boolean isAuto, ICheckUpdateCallback callback) {
        mIsAuto = isAuto;
        mCallback = callback;
        if (!isAuto) {
            // Only a manual check shows progress; onResult dismisses it when the result arrives.
            mProgress = ProgressDialog.show(mContext, null, mContext.getString(R.string.update_querying_new_version));
        }
        // The session is built on the calling thread, and only the query runs on the worker.
        final VersionQuerySession session = new VersionQuerySession(getAndroidId(mContext), mContext.getPackageName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A callback means the store answered; QUERY_FAILED then only says it lists nothing.
                boolean started = session.startQueryVersionInfo(new VersionQuerySession.QueryVersionCallback() {
                    @Override
                    public void onQueryVersionResult(int result, AppVersionInfo versionInfo) {
                        postResult(false, versionInfo);
                    }
                });
                // A query that could not start is reported as an error with no listing.
                if (!started) {
                    postResult(true, null);
                }
            }
        }).start();
    }

    /**
     * Both outcomes pass through here; error is true only when the query never started.
     */
    private void postResult(final boolean error, final AppVersionInfo versionInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onResult(error, versionInfo);
            }
        });
    }

    private void onResult(boolean error, AppVersionInfo versionInfo) {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        SharedPreferences preference = mContext.getSharedPreferences(SysConfigActivity.PREFERENCE_STRING,
                Context.MODE_PRIVATE);
        // Stays 0 with no listing, so hasNewVersion is then false. Example: installed code 12 and
        // listed code 15 gives true; no listing gives 0 > 12, false.
        int newVersionCode = 0;
        if (versionInfo != null) {
            newVersionCode = versionInfo.getVersionCode();
            // commit writes synchronously on the UI thread before the result is reported.
            preference.edit().putInt(SysConfigActivity.PREFERENCE_UPDATE_VERSION_CODE, newVersionCode)
                    .putString(SysConfigActivity.PREFERENCE_UPDATE_VERSION, versionInfo.getVersion())
                    .putString(SysConfigActivity.PREFERENCE_UPDATE_RECENT_CHANGES, versionInfo.getRecentChanges())
                    .commit();
        }
        boolean hasNewVersion = newVersionCode > getCurVersionCode(mContext);
        if (mCallback != null) {
            // An answer with no listing still reports QUERY_SUCCEED; QUERY_FAILED only follows a
            // query that could not start.
            mCallback.onCheckUpdateCallback(error ? VersionQuerySession.QUERY_FAILED
                    : VersionQuerySession.QUERY_SUCCEED, hasNewVersion, newVersionCode);
        }
        if (hasNewVersion) {
            // hasNewVersion can only be true when versionInfo is non-null, so the dialog can read
            // it.
            showUpdateDialog(versionInfo);
        } else if (!mIsAuto) {
            CustomToast.makeText(mContext, error ? R.string.update_update_error : R.string.update_no_new_version,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showUpdateDialog(final AppVersionInfo versionInfo) {
        String message = mContext.getString(R.string.update_find_new_version) + " " + versionInfo.getVersion();
        // The recent-changes block is added only when the listing has that text.
        if (versionInfo.getRecentChanges() != null) {
            message += "\n" + mContext.getString(R.string.update_recent_changes) + "\n" + versionInfo.getRecentChanges();
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.application_update)
                .setMessage(message)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market URI asks the store app to open this package's page; without a
                        // handler the exception is only logged.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + mContext.getPackageName()));
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public interface ICheckUpdateCallback {
        void onCheckUpdateCallback(int result, boolean hasNewVersion, int newVersionCode);
    }
}
