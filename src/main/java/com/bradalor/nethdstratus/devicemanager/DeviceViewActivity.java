/*
 * Shows a device's settings read-only and, for action type 3, logs in to the device in the
 * background and saves it to the device manager, retrying a failed login up to three more times. A
 * successful login while the password field still holds the default password forces a
 * change-password dialog. Valid input is written to the device through HCNetSDK by
 * ChangeDevicePasswordTask, which then saves the device and logs in again. Both tasks find the
 * stored copy of the device in GlobalAppManager's device list by ID, and the buttons are disabled
 * while a task runs.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_SINGLE_USER_NAME;
import com.hikvision.netsdk.NET_DVR_SINGLE_USER_PWD;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.realplay.LiveManager;

/**
 * Read-only device screen built on DeviceInfoActivity's views; its fields and dialogs are only
 * touched from the main thread, apart from the background steps of its two tasks.
 */
public class DeviceViewActivity extends DeviceInfoActivity
{
    private static final String TAG = "DeviceViewActivity";
    
    /**
     * Hint dialog for password validation errors; its OK button clears both password fields and
     * reopens the change-password dialog, so the user cannot leave the password flow by dismissing
     * an error.
     */
    private AlertDialog mInfoInValidateAlertDialog;
    private AlertDialog mChangePasswordAlertDialog;
    private AlertDialog mMessageDialog;
    
    private EditText mChangePasswordEditText;
    private EditText mCheckPasswordEditText;
    
    /**
     * True from the start of a SaveAsyncTask run until its onPostExecute; onKeyUp reads it to
     * decide whether back ends the activity.
     */
    private boolean mIsSaving = false;
    
    /**
     * Number of login attempts made so far; set to 1 before the first SaveAsyncTask and raised
     * before each retry.
     */
    private int mReloginTimes;
    
    /**
     * Set by back during a save and never cleared afterwards, so every later failure in this
     * activity skips showing the error text.
     */
    private boolean mIsKeyBackPressedWhenLogining;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.device_info);
        setAllEditViewEnable();
        // Action type 3 starts the save and login at once, with the buttons locked and the
        // progress frame shown until the task reports back.
        if (3 == getActionType())
        {
            mLeftButton.setEnabled(false);
            mRightButton.setEnabled(false);
            mStartLiveButton.setEnabled(false);
            setSaving(true);
            mProgressFrame.setVisibility(View.VISIBLE);
            mIsKeyBackPressedWhenLogining = false;
            mReloginTimes = 1;
            // onPostExecute runs on the main thread, so it cannot run before onCreate returns, and
            // the dialogs built below exist by the time it may show one.
            new SaveAsyncTask(getEditDevice(), isNewDevice())
                .execute(null, null, null);
        }
        
        mStartLiveButton.setVisibility(View.VISIBLE);
        changePasswordDialog();
        createInvalidateDialog();
        createMessageDialog();
    }
    
    private void changePasswordDialog()
    {
        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView =
            factory.inflate(R.layout.change_device_password_dialog, null);
        
        mChangePasswordEditText =
            (EditText)textEntryView.findViewById(R.id.change_device_password_editview);
        
        mCheckPasswordEditText =
            (EditText)textEntryView.findViewById(R.id.change_device_password_check_editview);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_device_password_title);
        builder.setView(textEntryView);
        // The checks run in a fixed order and only the first failure is reported. For example,
        // "abc" against "abd" reports a mismatch even if both would also fail a later check.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String password = mChangePasswordEditText.getText().toString();
                String checkPassword = mCheckPasswordEditText.getText().toString();
                
                if ((password == null || password.equals(""))
                    || (checkPassword == null || checkPassword.equals("")))
                {
                    showAlertDialog(R.string.password_error_cannot_null);
                }
                else if (!password.equals(checkPassword))
                {
                    showAlertDialog(R.string.password_error_not_match);
                }
                else if (!checkPasswordChangedOrNot(checkPassword))
                {
                    showAlertDialog(R.string.change_device_password_unchanged_error);
                }
                else if (!checkPasswordLength(checkPassword))
                {
                    showAlertDialog(R.string.change_device_password_length_error);
                }
                else if (!checkPasswordLegal(checkPassword))
                {
                    showAlertDialog(R.string.change_device_password_illegal_error);
                }
                else
                {
                    // Only fully valid input reaches the task; the progress frame stays up until
                    // its onPostExecute hides it.
                    mProgressFrame.setVisibility(View.VISIBLE);
                    new ChangeDevicePasswordTask().execute(null, null, null);
                }
                
                // Runs after every branch, so the keyboard is dismissed whether an error dialog or
                // the progress frame follows.
                hideSoftKeyboard();
            }
        });
        
        mChangePasswordAlertDialog = builder.create();
        
        // Consuming back keeps the user from dismissing the dialog, so a default password must be
        // changed before the buttons come back.
        mChangePasswordAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (KeyEvent.KEYCODE_BACK == keyCode)
                {
                    return true;
                }
                return false;
            }
        });
    }
    
    private void hideSoftKeyboard()
    {
        InputMethodManager imm =
            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mChangePasswordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mCheckPasswordEditText.getWindowToken(), 0);
    }
    
    private void showAlertDialog(int stringId)
    {
        String message = getResources().getString(stringId);
        mInfoInValidateAlertDialog.setTitle(R.string.hint);
        mInfoInValidateAlertDialog.setMessage(message);
        mInfoInValidateAlertDialog.show();
    }
    
    /**
     * Returns false when the new password equals the default_password string resource, which is
     * the same value that triggers this dialog after login.
     */
    private boolean checkPasswordChangedOrNot(String password)
    {
        return !password.equals(getResources().getString(R.string.default_password));
    }
    
    /**
     * Compares the whole password, so it returns false only when the password is exactly one of
     * these eight single-character strings; "a/b" returns true.
     */
    public boolean checkPasswordLegal(String password)
    {
        return !password.equals("/") && !password.equals("\\") && !password.equals("?") && !password.equals(":")
            && !password.equals("\"") && !password.equals("!") && !password.equals("<") && !password.equals("%");
    }
    
    /**
     * Counts encoded bytes rather than characters: "abc" is 3 bytes, while a character outside
     * ASCII takes more than one byte in UTF-8. The 16-byte limit keeps the password inside the
     * 32-byte buffer built in changeDevicePassword.
     */
    private boolean checkPasswordLength(String password)
    {
        int maxSize = 16;
        return password.getBytes().length <= maxSize;
    }
    
    /**
     * Changes the password on the device, saves the result and logs in again, returning a Boolean
     * that onPostExecute casts directly.
     */
    private class ChangeDevicePasswordTask
        extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            // If the device rejects the change, nothing is saved and the task reports failure.
            if (changeDevicePassword())
            {
                String newPassword = mCheckPasswordEditText.getText().toString();
                DeviceInfo editDevice = null;
                // The activity holds its own copy of the device, so the stored copy in the global
                // list is found by ID and updated; without a match the new password is not saved
                // anywhere.
                for (DeviceInfo device : GlobalAppManager.getInstance().getDeviceList())
                {
                    if (device.getID() == DeviceViewActivity.this.getEditDevice()
                        .getID())
                    {
                        editDevice = device;
                        break;
                    }
                }
                if (editDevice == null)
                {
                    return false;
                }
                
                // The new password goes into the activity's copy first, and setValueDevice then
                // carries it, with the other edited values, into the stored device.
                DeviceViewActivity.this.getEditDevice().setPassword(newPassword);
                editDevice.setValueDevice(DeviceViewActivity.this.getEditDevice());
                
                // A device not yet added is added here; an existing one is modified and its
                // channel list rebuilt.
                if (isNewDevice())
                {
                    mDeviceManager.addDevice(editDevice);
                }
                else
                {
                    mDeviceManager.modifyDevice(editDevice);
                    mDeviceManager.reCreateDeviceChannels(editDevice);
                }
                
                // Logging out first makes the following login use the new password instead of the
                // old session.
                editDevice.logout();
                
                DeviceInfo.DEVICE_STATUS_ENUM status = editDevice.login();
                Log.i(TAG, "Logining after changing password successfully: "
                    + status.name());
                // Any status other than FAIL counts as success.
                return status == DeviceInfo.DEVICE_STATUS_ENUM.FAIL ? false : true;
            }
            
            return false;
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // A null result would fail here; doInBackground returns a Boolean on every path.
            boolean isSuccess = (Boolean)result;
            if (isSuccess)
            {
                mPasswordEditText.setText(mCheckPasswordEditText.getText().toString());
                mPasswordEditText.requestLayout();
                String str =
                    getResources().getString(R.string.change_device_password_succeeded);
                CustomToast.makeText(DeviceViewActivity.this,
                    str,
                    Toast.LENGTH_LONG)
                    .show();
                Log.i(TAG, "ChangeDevicePasswordTask succeed.");
            }
            else
            {
                String str =
                    getResources().getString(R.string.change_device_password_failed);
                
                CustomToast.makeText(DeviceViewActivity.this,
                    str,
                    Toast.LENGTH_LONG)
                    .show();
                
                Log.i(TAG, "ChangeDevicePasswordTask failed.");
                
                // Error text is suppressed after back was pressed during a save, matching
                // SaveAsyncTask.
                if (!mIsKeyBackPressedWhenLogining)
                {
                    mLoginErrorEditText.setVisibility(View.VISIBLE);
                    // The error code is read from the activity's copy of the device, not from the
                    // stored copy that performed the login.
                    int errorCode = getEditDevice().getLastErrorCode();
                    String errorStr =
                        GlobalApplication.getInstance().getInfoManager().getErrorStringByID(errorCode);
                    mLoginErrorEditText.setText("[" + errorStr + "]");
                }
            }
            
            mLeftButton.setEnabled(true);
            mRightButton.setEnabled(true);
            mStartLiveButton.setEnabled(true);
            mProgressFrame.setVisibility(View.GONE);
        }
    }
    
    /**
     * Logs in to and stores one device, then on the main thread shows the channel count, schedules
     * retries or forces a password change.
     */
    private class SaveAsyncTask
        extends AsyncTask<Object, Object, Object>
    {
        private DeviceInfo mDeviceInfo;
        private boolean mIsAdd;
        
        /**
         * mIsAdd selects between adding a new device and updating an existing one in the global
         * list.
         */
        public SaveAsyncTask(DeviceInfo device, boolean isAdd)
        {
            mDeviceInfo = device;
            mIsAdd = isAdd;
        }
        
        @Override
        protected Object doInBackground(Object... params)
        {
            DeviceInfo.DEVICE_STATUS_ENUM devStatus = DeviceInfo.DEVICE_STATUS_ENUM.FAIL;
            // Editing path: update the stored copy, log in again with the new values, then persist
            // the device.
            if (!mIsAdd)
            {
                DeviceInfo editDevice = null;
                for (DeviceInfo device : GlobalAppManager.getInstance().getDeviceList())
                {
                    if (device.getID() == mDeviceInfo.getID())
                    {
                        editDevice = device;
                        break;
                    }
                }
                if (editDevice == null)
                {
                    return devStatus;
                }
                
                // The stored device takes the edited values before logout and login, so the new
                // session uses the edited address and credentials.
                editDevice.setValueDevice(mDeviceInfo);
                editDevice.logout();
                devStatus = editDevice.login();
                
                // The device is persisted and its channels rebuilt whatever the login status.
                mDeviceManager.modifyDevice(editDevice);
                mDeviceManager.reCreateDeviceChannels(editDevice);
                
                // The login filled these values on the stored device; copying them back lets
                // onPostExecute read them from mDeviceInfo.
                mDeviceInfo.setLastErrorCode(editDevice.getLastErrorCode());
                mDeviceInfo.setChannelCount(editDevice.getChannelCount());
                mDeviceInfo.setIPChannelCount(editDevice.getIPChannelCount());
                mDeviceInfo.setZeroChannelCount(editDevice.getZeroChannelCount());
            }
            else
            {
                // Adding path: the device is added after its login whether or not the login
                // succeeded.
                devStatus = mDeviceInfo.login();
                mDeviceManager.addDevice(mDeviceInfo);
                // Clears the new-device flag so that a retry, which reads isNewDevice(), modifies
                // the stored entry instead of adding it again.
                DeviceViewActivity.super.setIsNewDevice(false);
            }
            
            return devStatus;
        }
        
        /**
         * Unlocks the buttons, shows the channel count, then either shows the error and retries,
         * or forces a password change if the default password is still in use.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns FAIL when the device is not found in the global list.
            DeviceInfo.DEVICE_STATUS_ENUM devStatus = (DeviceInfo.DEVICE_STATUS_ENUM)result;
            
            mLeftButton.setEnabled(true);
            mRightButton.setEnabled(true);
            mStartLiveButton.setEnabled(true);
            setSaving(false);
            mProgressFrame.setVisibility(View.GONE);
            
            // The total of analog, IP and zero channels is shown, at least 1. For example 4 + 8 +
            // 0 shows "12", while 0 + 0 + 0 shows "1".
            if ((mDeviceInfo.getChannelCount() + mDeviceInfo.getIPChannelCount() + mDeviceInfo.getZeroChannelCount()) <= 1)
            {
                mChannelCountEditText.setText("1");
            }
            else
            {
                mChannelCountEditText.setText(""
                    + (mDeviceInfo.getChannelCount() + mDeviceInfo.getIPChannelCount() + mDeviceInfo.getZeroChannelCount()));
            }
            
            // Only FAIL is treated as a failed login; any other status takes the success branch.
            if (DeviceInfo.DEVICE_STATUS_ENUM.FAIL == devStatus)
            {
                if (!mIsKeyBackPressedWhenLogining)
                {
                    mLoginErrorEditText.setVisibility(View.VISIBLE);
                    int errorCode = mDeviceInfo.getLastErrorCode();
                    String errorStr =
                        GlobalApplication.getInstance().getInfoManager().getErrorStringByID(errorCode);
                    mLoginErrorEditText.setText("[" + errorStr + "]");
                }
                
                // With the counter starting at 1, retries run at counts 1, 2 and 3. That gives at
                // most four attempts; after the fourth failure the error stays visible.
                if (mReloginTimes < 4)
                {
                    if (!mIsKeyBackPressedWhenLogining)
                    {
                        mLeftButton.setEnabled(false);
                        mRightButton.setEnabled(false);
                        mStartLiveButton.setEnabled(false);
                        setSaving(true);
                        mProgressFrame.setVisibility(View.VISIBLE);
                        
                        mLoginErrorEditText.setVisibility(View.GONE);
                    }
                    
                    Log.i(TAG, "Try to relogin " + mReloginTimes + " times.");
                    mReloginTimes++;
                    // The retry uses the activity's current copy and flag; after a first add,
                    // isNewDevice() is false, so the retry modifies the stored entry.
                    new SaveAsyncTask(getEditDevice(), isNewDevice())
                        .execute(null, null, null);
                }
            }
            else
            {
                // Logging in with the default password locks the buttons and opens the change
                // dialog, which cannot be dismissed with back.
                if (mPasswordEditText.getText().toString()
                    .equals(getResources().getString(R.string.default_password)))
                {
                    mLeftButton.setEnabled(false);
                    mRightButton.setEnabled(false);
                    mStartLiveButton.setEnabled(false);
                    mLoginErrorEditText.setVisibility(View.GONE);
                    mChangePasswordAlertDialog.show();
                }
            }
        }
    }
    
    /**
     * Writes the new password for the default user to the device through HCNetSDK and returns true
     * only if both the read and the write calls succeed.
     */
    private boolean changeDevicePassword()
    {
        Log.i(TAG, "Device ID: " + getEditDevice().getDeviceID());
        // A user ID of -1 is treated as not logged in, so a login is tried first; its result is
        // not checked here, and the SDK calls below report any failure.
        if (-1 == getEditDevice().getUserID())
        {
            Log.i(TAG, "Need to relogin");
            getEditDevice().login();
        }
        
        Log.i(TAG, "getUserID: " + getEditDevice().getUserID());
        byte[] inputUserName =
            getResources().getString(R.string.default_username).getBytes();
        // The SDK structure takes a 32-byte name buffer, zero-padded after the copied bytes;
        // arraycopy throws if the name resource encodes to more than 32 bytes.
        byte[] userName = new byte[32];
        System.arraycopy(inputUserName, 0, userName, 0, inputUserName.length);
        Log.i(TAG, "userName: " + new String(userName));
        
        NET_DVR_SINGLE_USER_NAME lpUserName = new NET_DVR_SINGLE_USER_NAME();
        lpUserName.byUserName = userName;
        NET_DVR_SINGLE_USER_PWD lpPassword = new NET_DVR_SINGLE_USER_PWD();
        // The current record for the user is read first, and only its password field is replaced
        // before it is written back.
        if (HCNetSDK.getInstance().NET_DVR_GetSingleUserPWD(getEditDevice().getUserID(),
            lpUserName,
            lpPassword))
        {
            byte[] inputPassword =
                mCheckPasswordEditText.getText().toString().getBytes();
            // Same 32-byte zero-padded layout as the name; checkPasswordLength limits the input to
            // 16 bytes, so the copy fits.
            byte[] password = new byte[32];
            System.arraycopy(inputPassword, 0, password, 0, inputPassword.length);
            Log.i(TAG, "new password prepared.");
            lpPassword.byPassword = password;
            // On failure the SDK's last error code is only logged; onPostExecute shows the
            // device's stored error code instead.
            if (HCNetSDK.getInstance().NET_DVR_SetSingleUserPWD(getEditDevice().getUserID(),
                lpUserName,
                lpPassword))
            {
                Log.i(TAG, "change password succeed");
                return true;
            }
            else
            {
                int errorCode =
                    HCNetSDK.getInstance().NET_DVR_GetLastError();
                Log.i(TAG, "NET_DVR_SetSingleUserPWD errorCode: " + errorCode);
                Log.i(TAG, "change password failed.");
                return false;
            }
        }
        else
        {
            int errorCode = HCNetSDK.getInstance().NET_DVR_GetLastError();
            Log.i(TAG, "NET_DVR_GetSingleUserPWD errorCode: " + errorCode);
            Log.i(TAG, "NET_DVR_GetSingleUserPWD failed.");
            return false;
        }
    }
    
    /**
     * Builds the hint dialog used by showAlertDialog; its title and message are set again each
     * time it is shown.
     */
    private void createInvalidateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hint);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Clearing both fields before reopening means each retry starts from empty input.
                mChangePasswordEditText.setText("");
                mChangePasswordEditText.requestFocus();
                mCheckPasswordEditText.setText("");
                mChangePasswordAlertDialog.show();
            }
        });
        mInfoInValidateAlertDialog = builder.create();
        mInfoInValidateAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (KeyEvent.KEYCODE_BACK == keyCode)
                {
                    return true;
                }
                return false;
            }
        });
    }
    
    /**
     * Generic hint dialog whose OK button only dismisses it.
     */
    private void createMessageDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hint);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                
            }
        });
        mMessageDialog = builder.create();
    }
    
    /**
     * Back during a save does not close the activity. It unlocks the buttons and hides the
     * progress and error views, while the running task and any retries continue in the background.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        // mIsSaving is not cleared here; it stays true until the running task's onPostExecute, so
        // back keeps being consumed until then.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP
            && isSaving())
        {
            mIsKeyBackPressedWhenLogining = true;
            mLeftButton.setEnabled(true);
            mRightButton.setEnabled(true);
            mStartLiveButton.setEnabled(true);
            mProgressFrame.setVisibility(View.GONE);
            mLoginErrorEditText.setVisibility(View.GONE);
        }
        else
        {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }
    
    /**
     * Despite its name, this disables every input field and grays the registration type, making
     * the form read-only.
     */
    private void setAllEditViewEnable()
    {
        mDeviceNameEditText.setEnabled(false);
        mRegTypeTextView.setTextColor(getResources().getColor(R.color.gray));
        mRegTypeArrow.setVisibility(View.INVISIBLE);
        mIpDomainAddressEditText.setEnabled(false);
        mDDNSAddressEditText.setEnabled(false);
        mDDNSMarkerEditText.setEnabled(false);
        mIpDomainPortEditText.setEnabled(false);
        mUserNameEditText.setEnabled(false);
        mPasswordEditText.setEnabled(false);
        mChannelCountEditText.setEnabled(false);
        mDeviceIDEditText.setEnabled(false);
    }
    
    /**
     * Left closes the screen, right switches to DeviceEditActivity, and start-live selects the
     * device's channels for live view.
     */
    @Override
    protected void setListener()
    {
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        mRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // finish() only schedules closing, so the edit activity still starts; action key 1
                // is passed to it.
                finish();
                Intent intent = new Intent();
                intent.putExtra("device_action_key", 1);
                intent.setClass(DeviceViewActivity.this, DeviceEditActivity.class);
                startActivity(intent);
            }
        });
        
        mStartLiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flag inherited from DeviceInfoActivity; it is set even when the device is not
                // found below.
                mIsStartLive = true;
                DeviceInfo editDevice = null;
                
                for (DeviceInfo device : GlobalAppManager.getInstance().getDeviceList())
                {
                    if (device.getID() == getEditDevice().getID())
                    {
                        editDevice = device;
                        break;
                    }
                }
                
                if (editDevice != null)
                {
                    // Replaces any earlier selection with this device's channels, in list order.
                    GlobalAppManager.getInstance().getSelectedList().clear();
                    
                    // select at most the first 16 channels for live view
                    for (int i = 0; i < editDevice.getChannelList().size()
                        && i < LiveManager.MAX_WINDOW_COUNT; ++i)
                    {
                        ChannelInfo c = editDevice.getChannelList().get(i);
                        SelectedItemInfo selectedInfo = null;
                        selectedInfo =
                            new SelectedItemInfo(c.getDeviceID(), c.getChannelType(),
                                c.getChannelNo());
                        GlobalAppManager.getInstance().getSelectedList()
                            .add(selectedInfo);
                    }
                    
                    // The screen closes only when the stored device was found; otherwise it stays
                    // open with no selection change.
                    finish();
                }
            }
        });
    }
    
    /**
     * Only SaveAsyncTask's start and finish paths change this flag.
     */
    private void setSaving(boolean saving)
    {
        mIsSaving = saving;
    }
    
    private boolean isSaving()
    {
        return mIsSaving;
    }
    
}
