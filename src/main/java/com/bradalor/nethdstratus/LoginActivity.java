/*
 * Sets up the shared GlobalAppManager in a fixed order: it configures the SDK, reopens the
 * database, and then loads the device, selected and favourite lists. It then reads the stored
 * password from the settings file. Both outcomes of the password dialog lead either to
 * startMainScreen or to finish(). startMainScreen stores the running version code in the same
 * settings file that the password came from.
 */
package com.bradalor.nethdstratus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.guide.GuideActivity;
import com.bradalor.nethdstratus.realplay.RealPlayActivity;
import com.bradalor.nethdstratus.sysconfig.CheckUpdates;
import com.bradalor.nethdstratus.sysconfig.SysConfigActivity;

/**
 * The app's start: sets up the SDK, database and stored lists, asks for the app password when one
 * is set, then opens the guide after an install or upgrade, otherwise the live view, and finishes.
 */
public class LoginActivity extends Activity {

    /**
     * The settings file, kept in a field because startMainScreen reads and writes the stored
     * version code after the password dialog has closed.
     */
    private SharedPreferences mPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        GlobalAppManager manager = GlobalAppManager.getInstance();
        manager.configNetSDK(this);
        // GlobalAppManager is a process-wide instance, so an engine can remain from an earlier
        // pass through this screen. It is closed before initDB opens a new one.
        if (manager.getDbEngine() != null) {
            manager.getDbEngine().closeDB();
        }
        manager.initDB(this);
        manager.getDeviceManager().getDeviceList();
        // These loads read through getDbEngine, so they have to come after initDB.
        manager.getSelectedChannelManager().loadSelectedList();
        manager.getFavoriteManager().loadFavoriteList();

        mPreference = getSharedPreferences(SysConfigActivity.PREFERENCE_STRING, MODE_PRIVATE);
        String password = mPreference.getString(SysConfigActivity.PREFERENCE_PASSWORD, "");
        // The default is an empty string, so "no password stored" and "empty password stored" both
        // skip the dialog.
        if (password.length() == 0) {
            startMainScreen();
        } else {
            askPassword(password);
        }
    }

    /**
     * The dialog cannot be cancelled, so the back key does not dismiss it. The two buttons are the
     * only way out, and each one leads to the main screen or to finish().
     */
    private void askPassword(final String password) {
        View view = getLayoutInflater().inflate(R.layout.alert_dialog_text_entry, null);
        final EditText edit = (EditText) view.findViewById(R.id.password_edit);
        new AlertDialog.Builder(this)
                .setTitle(R.string.local_configure_please_input_password)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is an exact, case-sensitive comparison. A wrong entry gets no
                        // retry: a toast is shown and the screen finishes.
                        if (password.equals(edit.getText().toString())) {
                            startMainScreen();
                        } else {
                            CustomToast.makeText(LoginActivity.this, R.string.password_error_wrong_password,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /** The guide comes first after an install or upgrade, the live view otherwise. */
    private void startMainScreen() {
        int versionCode = CheckUpdates.getCurVersionCode(this);
        Intent intent = new Intent();
        // With no stored code the default -1 is compared, as on a first install. After an upgrade
        // the stored code differs. The new code is committed before leaving, so the guide appears
        // once per version code.
        if (mPreference.getInt(SysConfigActivity.PREFERENCE_CURRENT_VERSION_CODE, -1) != versionCode) {
            mPreference.edit().putInt(SysConfigActivity.PREFERENCE_CURRENT_VERSION_CODE, versionCode).commit();
            intent.setClass(this, GuideActivity.class);
        } else {
            intent.setClass(this, RealPlayActivity.class);
        }
        startActivity(intent);
        // Finishing keeps this screen out of the back stack of the screen just started.
        finish();
    }
}
