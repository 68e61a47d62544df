/*
 * Clears the stored password. The save button reads the typed current password and compares it
 * with the value kept in the SysConfigActivity shared preferences; on a match it writes an empty
 * string there and closes. An empty entry or a mismatch only shows a short toast and leaves the
 * screen open, and back finishes without changing anything.
 */
package com.bradalor.nethdstratus.sysconfig;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.BaseActivity;
import com.bradalor.nethdstratus.component.CustomToast;

/**
 * Screen that removes the password after the current one has been entered.
 */
public class PasswordCleanActivity extends BaseActivity {

    private EditText mOldPasswordEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_clean_activity);

        mOldPasswordEditText = (EditText) findViewById(R.id.password_old_edittext);
        super.setTitle(R.string.sysconfig_clean_password);
        super.getLeftButton().setBackgroundResource(R.drawable.navigationbar_back_button_selector);
        super.getRightButton().setBackgroundResource(R.drawable.navigationbar_save_button_selector);
        super.setToolbarVisible(false);
        super.setUnderBarVisible(false);

        super.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        super.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preferences are read on each tap, so a password changed elsewhere after
                // onCreate is still the one compared.
                SharedPreferences preference = getSharedPreferences(SysConfigActivity.PREFERENCE_STRING, MODE_PRIVATE);
                String oldPassword = mOldPasswordEditText.getText().toString();
                // An empty entry is rejected with its own message before any comparison is made.
                if (oldPassword.length() == 0) {
                    CustomToast.makeText(PasswordCleanActivity.this, R.string.password_error_cannot_null, Toast.LENGTH_SHORT).show();
                } else if (!oldPassword.equals(preference.getString(SysConfigActivity.PREFERENCE_PASSWORD, ""))) {
                    CustomToast.makeText(PasswordCleanActivity.this, R.string.password_error_wrong_password, Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing stores an empty string under the key rather than removing it;
                    // commit() writes synchronously, so the value is saved before finish() runs.
                    preference.edit().putString(SysConfigActivity.PREFERENCE_PASSWORD, "").commit();
                    finish();
                }
            }
        });
    }
}
