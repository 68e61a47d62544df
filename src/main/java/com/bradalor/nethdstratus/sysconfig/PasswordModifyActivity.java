/*
 * Changes the stored password on save. The old entry must equal the value in the SysConfigActivity
 * preferences, both new fields must be non-empty, and they must match each other. The first check
 * that fails picks one error string, which is shown as a toast. Only when all checks pass is the
 * new password committed and the screen finished; back closes without saving.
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
 * Screen that replaces the password: the old one must match, the new one be non-empty and
 * confirmed.
 */
public class PasswordModifyActivity extends BaseActivity {

    private EditText mOldPasswordEditText = null;
    private EditText mNewPasswordEditText = null;
    private EditText mComfirmPasswordEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_modify_activity);

        mOldPasswordEditText = (EditText) findViewById(R.id.password_old_edittext);
        mNewPasswordEditText = (EditText) findViewById(R.id.password_new_edittext);
        mComfirmPasswordEditText = (EditText) findViewById(R.id.password_comfirm_edittext);
        super.setTitle(R.string.sysconfig_modify_password);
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
                SharedPreferences preference = getSharedPreferences(SysConfigActivity.PREFERENCE_STRING, MODE_PRIVATE);
                String oldPassword = mOldPasswordEditText.getText().toString();
                String newPassword = mNewPasswordEditText.getText().toString();
                String comfirmPassword = mComfirmPasswordEditText.getText().toString();
                // 0 stands for no error; Android never gives a string resource the id 0, so it can
                // also serve as the "none yet" marker.
                int error = 0;
                // The order decides which message wins: a wrong old password together with
                // mismatched new fields shows only the old-password error.
                if (!oldPassword.equals(preference.getString(SysConfigActivity.PREFERENCE_PASSWORD, ""))) {
                    error = R.string.password_error_old_password_wrong;
                } else if (newPassword.length() == 0 || comfirmPassword.length() == 0) {
                    error = R.string.password_error_cannot_null;
                } else if (!newPassword.equals(comfirmPassword)) {
                    error = R.string.password_error_not_match;
                }
                if (error != 0) {
                    CustomToast.makeText(PasswordModifyActivity.this, error, Toast.LENGTH_SHORT).show();
                } else {
                    // Stores the new value under the same key that PasswordCleanActivity clears;
                    // commit() finishes the write before the screen closes.
                    preference.edit().putString(SysConfigActivity.PREFERENCE_PASSWORD, newPassword).commit();
                    finish();
                }
            }
        });
    }
}
