/*
 * Builds the system settings screen, with rows for setting or clearing a password, changing it,
 * checking for updates, help and a feature guide. Each onStart reads the shared preferences file
 * into two flags: whether a password is stored and whether a newer version code has been recorded.
 * It then redraws the rows from those flags, so coming back from any launched screen shows current
 * state. The update check reports back through onCheckUpdateCallback, which repeats the same
 * reload and redraw. The public constants name the preferences file and its keys.
 */
package com.bradalor.nethdstratus.sysconfig;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.BaseActivity;
import com.bradalor.nethdstratus.guide.GuideActivity;

public class SysConfigActivity extends BaseActivity implements CheckUpdates.ICheckUpdateCallback {
    
    private static final String TAG = "SysConfigActivity";
    
    /**
     * Name of the private SharedPreferences file that this screen and PasswordSetActivity both
     * read and write.
     */
    public static final String PREFERENCE_STRING = "system_config";
    public static final String PREFERENCE_GUIDE_MENU_FIRST = "guide_menu";
    public static final String PREFERENCE_GUIDE_START_LIVE_FIRST = "start_live";
    public static final String PREFERENCE_GUIDE_REALPLAY_FIRST = "real_play";
    public static final String PREFERENCE_GUIDE_CHECK_CHANNEL_FIRST = "check_channel";
    /**
     * An empty or missing value under this key means no password is set.
     */
    public static final String PREFERENCE_PASSWORD = "password";
    public static final String PREFERENCE_CURRENT_VERSION_CODE = "current_version_code";
    /**
     * Version code recorded for an available update; loadSysConfiguration compares it with the
     * installed version code to decide whether to show the new-version label.
     */
    public static final String PREFERENCE_UPDATE_VERSION_CODE = "update_version_code";
    public static final String PREFERENCE_UPDATE_VERSION = "update_version";
    public static final String PREFERENCE_UPDATE_RECENT_CHANGES = "update_recent_changes";
    public static final String PREFERENCE_UPDATE_CANCEL = "update_set_cancel";
    
    private LinearLayout mPasswordSetLayout = null;
    private LinearLayout mPasswordModifyLayout = null;
    private LinearLayout mCheckUpdateLayout = null;
    private LinearLayout mHelpLayout = null;
    private LinearLayout mNewFeaturesLayout = null;
    private TextView mUpdateTextView = null;
    private TextView mUpdateNewTextView = null;
    private ImageView mUpdateImageView = null;
    private TextView mPasswordSetTextView = null;
    private TextView mPasswordModifyTextView = null;
    
    /**
     * Both flags are recomputed from preferences by loadSysConfiguration and read by
     * UpdateViewsStatus and the password row's click handler.
     */
    private boolean mIsSetPassword = false;
    private boolean mHasNewVersion = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.sysconfig_activity);
        
        initViews();
        setListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Reloading here rather than in onCreate refreshes the labels every time the screen
        // becomes visible, including after PasswordSetActivity saves and finishes.
        loadSysConfiguration();
        
        UpdateViewsStatus();
    }

    private void UpdateViewsStatus(){
        // A stored password turns the first row into a clear-password action and enables the
        // modify row. Without one, the row offers set-password and the modify row is disabled.
        if(mIsSetPassword){
            mPasswordSetTextView.setText(R.string.sysconfig_clean_password);
            mPasswordModifyLayout.setEnabled(true);
            mPasswordModifyTextView.setEnabled(true);
        }else{
            mPasswordSetTextView.setText(R.string.sysconfig_set_password);
            mPasswordModifyLayout.setEnabled(false);
            mPasswordModifyTextView.setEnabled(false);
        }
        
        // Exactly one of the new-version label and the image is visible at any time.
        if(mHasNewVersion){
            mUpdateNewTextView.setVisibility(View.VISIBLE);
            mUpdateImageView.setVisibility(View.GONE);
        }else{
            mUpdateNewTextView.setVisibility(View.GONE);
            mUpdateImageView.setVisibility(View.VISIBLE);
        }
    }
    
    private void initViews() {
        super.setTitle(R.string.configure);
        mPasswordSetLayout = (LinearLayout)findViewById(R.id.sysconfig_password_set_layout);
        mPasswordModifyLayout = (LinearLayout)findViewById(R.id.sysconfig_password_cancel_layout);
        mCheckUpdateLayout = (LinearLayout)findViewById(R.id.sysconfig_update_layout);
        mHelpLayout = (LinearLayout)findViewById(R.id.sysconfig_help_layout);
        mNewFeaturesLayout = (LinearLayout)findViewById(R.id.sysconfig_new_features_layout);
        mUpdateTextView = (TextView)findViewById(R.id.sysconfig_update_textview);
        mUpdateNewTextView = (TextView)findViewById(R.id.sysconfig_update_new_textview);
        mUpdateImageView = (ImageView)findViewById(R.id.sysconfig_update_imageview);
        mPasswordSetTextView = (TextView)findViewById(R.id.sysconfig_password_set_textview);
        mPasswordModifyTextView = (TextView)findViewById(R.id.sysconfig_password_modify_textview);
        
        super.setToolbarVisible(false);
        super.setUnderBarVisible(false);
        // INVISIBLE hides the right navigation button but keeps its layout space.
        super.setRightButtonVisibility(View.INVISIBLE);
        // When update queries are unsupported, the row and its label are disabled; its click
        // listener is still attached in setListener.
        if(!CheckUpdates.isUpdateQuerySupported(this)){
            mCheckUpdateLayout.setEnabled(false);
            mUpdateTextView.setEnabled(false);
        }
    }

    
    private void setListener(){
        
        mPasswordSetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same row opens PasswordSetActivity or PasswordCleanActivity, depending on
                // the flag loaded by the last onStart or update callback.
                if(!mIsSetPassword){
                    Intent intent=new Intent();
                    intent.setClass(SysConfigActivity.this, PasswordSetActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent=new Intent();
                    intent.setClass(SysConfigActivity.this, PasswordCleanActivity.class);
                    startActivity(intent);
                }
            }
        });
        
        mPasswordModifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(SysConfigActivity.this, PasswordModifyActivity.class);
                startActivity(intent);
            }
        });
        
        mCheckUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates its own CheckUpdates and registers this activity to receive
                // the result in onCheckUpdateCallback.
                new CheckUpdates(SysConfigActivity.this).startCheckUpdatesTask(false, SysConfigActivity.this);
            }
        });
        
        mHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(SysConfigActivity.this, HelpActivity.class);
                
                startActivity(intent);
            }
        });
        
        mNewFeaturesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("new_feature", true);
                intent.setClass(SysConfigActivity.this, GuideActivity.class);
                SysConfigActivity.this.startActivity(intent);
            }
        });
        
    }

    @Override
    public void onCheckUpdateCallback(int result, boolean hasNewVersion, int newVersionCode) {
        loadSysConfiguration(); 
        UpdateViewsStatus();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void loadSysConfiguration() {
        SharedPreferences preference = getSharedPreferences(PREFERENCE_STRING,
                MODE_PRIVATE);
        if(preference != null) {
            String password = preference.getString(PREFERENCE_PASSWORD, "");
            
            // Any non-empty stored string counts as a password, even a single space.
            if(password.length() == 0){
                mIsSetPassword = false;
            }else{
                mIsSetPassword = true;
            }
        }else{
            mIsSetPassword = false;
        }
        
        // A missing key defaults to 1, so with nothing recorded the flag is set only if the
        // installed version code is below 1. For example, a stored 5 against an installed 4 sets
        // mHasNewVersion, while a stored 4 against 4 clears it.
        int versionCode = preference.getInt(PREFERENCE_UPDATE_VERSION_CODE, 1);
        if(versionCode > CheckUpdates.getCurVersionCode(SysConfigActivity.this)){
            mHasNewVersion = true;
        }else{
            mHasNewVersion = false;
        }
    }
    
    
    /**
     * Callback shape for reporting whether a newer version exists, together with its version code.
     */
    public interface QueryVerionInfoCallback {
        public void OnQueryVerionInfoCallback(boolean hasNewVerison, int versionCode);
    }
    
    
}
