/*
 * Takes a new password twice and, when both entries are non-empty and equal, stores it in the
 * system configuration preferences and closes. The settings screen reads that value again when it
 * returns to the front. onCreate inflates the layout first, then sets up the title bar buttons,
 * then attaches their click handlers, so the views exist before the listeners use them.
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

public class PasswordSetActivity extends BaseActivity {
    
    private static final String TAG = "PasswordSetActivity";
    
    private EditText mNewPasswordEditText = null;
    private EditText mComfirmPasswordEditText = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.password_set_activity);
        
        initViews();
        setListener();
    }

    private void initViews() {
        mNewPasswordEditText = (EditText)findViewById(R.id.password_new_edittext);
        mComfirmPasswordEditText = (EditText)findViewById(R.id.password_comfirm_edittext);
        
        super.setTitle(R.string.sysconfig_set_password);
        super.getLeftButton().setBackgroundResource(R.drawable.navigationbar_back_button_selector);
        super.getRightButton().setBackgroundResource(R.drawable.navigationbar_save_button_selector);
        // Only the navigation bar stays visible; the toolbar and under bar are hidden.
        super.setToolbarVisible(false);
        super.setUnderBarVisible(false);
    }

    private void setListener(){
        super.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the screen without saving anything.
                finish();
            }
        });
        
        super.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = mNewPasswordEditText.getText().toString();
                String comfirmPassword = mComfirmPasswordEditText.getText().toString();
                
                // Emptiness is checked before equality, so two blank fields give the
                // cannot-be-empty message rather than a mismatch.
                if(newPassword.length() == 0 || comfirmPassword.length() == 0){
                    CustomToast.makeText(PasswordSetActivity.this,R.string.password_error_cannot_null,Toast.LENGTH_SHORT).show();
                }else if(!newPassword.equals(comfirmPassword)){
                    CustomToast.makeText(PasswordSetActivity.this,R.string.password_error_not_match,Toast.LENGTH_SHORT).show();
                }else{
                    SharedPreferences preference = getSharedPreferences(SysConfigActivity.PREFERENCE_STRING,
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    // The value goes under the same file name and key that SysConfigActivity
                    // reads, where any non-empty string marks a password as set.
                    editor.putString(SysConfigActivity.PREFERENCE_PASSWORD, mNewPasswordEditText.getText().toString());
                    // commit writes synchronously, so the value is stored before finish hands
                    // control back to the settings screen.
                    editor.commit();
                    finish();
                }
                
            }
        });
        
    }
}
