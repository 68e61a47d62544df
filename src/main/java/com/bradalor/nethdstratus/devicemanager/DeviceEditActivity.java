/*
 * Runs the add-or-edit device form. The right button validates the typed fields, copies them into
 * the held device and, when no other device clashes by name or identity, opens DeviceViewActivity
 * with action 3. If an existing device is edited so that isSameDevice no longer matches a copy
 * taken before the form values were applied, its old entry is dropped from the device and
 * selected-channel managers and any playback selection pointing at it is cleared. The device is
 * then logged out, renewed and flagged as new. Two more buttons open a registration-mode picker
 * and a code scanner, and onActivityResult applies their results by result code.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedChannelManager;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.info.InfoManager;

public class DeviceEditActivity extends DeviceInfoActivity
{
    private DeviceManager mDeviceManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The title follows the shared add-or-edit flag, which is read at creation only, so a
        // later change to the flag does not retitle the screen.
        if (isNewDevice())
        {
            setTitle(R.string.add_device);
        }
        else
        {
            setTitle(R.string.edit_device);
        }
        
        // The right-button handler and checkConflickOtherDevice both call this manager, so it has
        // to be assigned before either runs.
        mDeviceManager = GlobalAppManager.getInstance().getDeviceManager();
        
    }
    
    protected void setListener()
    {
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        mRightButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   
                // A null result means every check passed; otherwise it holds the first failing
                // message.
                String error = checkDeviceInfoLegal();
                if (null == error)
                {
                    // Input is valid
                    DeviceInfo device = getEditDevice();
                    if (null != device)
                    {
                        // The copy is handed to cloneDevice before valuedNewDevice overwrites the
                        // device, so it can stand for the values before the edit in the
                        // isSameDevice check.
                        DeviceInfo tempDevice = new DeviceInfo();
                        device.cloneDevice(tempDevice);
                        
                        valuedNewDevice(device);
                        
                        // On a clash, checkConflickOtherDevice has already shown a toast and
                        // returns true, so the form stays open.
                        if (!checkConflickOtherDevice(device))
                        {
                            if (!isNewDevice())
                            {
                                // Reached only for an existing device whose edited values no
                                // longer count as the same device; a new device skips this
                                // removal.
                                if (!device.isSameDevice(tempDevice))
                                {
                                    // valuedNewDevice never changes the ID, so this removes the
                                    // device's old entry from the manager.
                                    mDeviceManager.removeDevice(device.getID());
                                    SelectedChannelManager manager = GlobalAppManager.getInstance().getSelectedChannelManager();
                                    manager.deleteDevice(device.getID());
                                    
                                    SelectedItemInfo selected = GlobalAppManager.getInstance().getPlayBackSelectedItem();
                                    // The null check comes first, so an empty playback selection
                                    // is left alone; only a selection belonging to this device is
                                    // cleared.
                                    if ((null != selected) && (selected.getDeviceID() == device.getID()))
                                    {
                                        GlobalAppManager.getInstance().setPlayBackSelectedItem(null);
                                    }
                                    
                                    // The session is logged out before reNewDevice, and the shared
                                    // flag is then set to new, so the renewed device is handled as
                                    // an addition from here on.
                                    device.logout();
                                    device.reNewDevice();
                                    setIsNewDevice(true);
                                }
                            }
                            
                            // finish does not end this handler, so the next activity is still
                            // started below.
                            finish();

                            Intent intent = new Intent();
                            intent.putExtra("device_action_key", 3);
                            intent.setClass(DeviceEditActivity.this, DeviceViewActivity.class);
                            startActivity(intent);
                            
                        }
                        
                    }
                }
                else
                {
                    // Only the first failing check's message is shown, because
                    // checkDeviceInfoLegal returns as soon as one check fails.
                    CustomToast.makeText(DeviceEditActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        mRegTypeLayout.setOnClickListener(new View.OnClickListener()
        {   
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(DeviceEditActivity.this, DeviceRegOptionActivity.class);
                // Request code 1; onActivityResult dispatches on the result code, not on this
                // request code.
                startActivityForResult(intent, 1);
            }
        });
        
        mDeviceIDTwoDimensionalCodeButton.setOnClickListener(new View.OnClickListener()
        {   
            public void onClick(View v)
            {
                Intent intent = new Intent();  
                intent.setClass(DeviceEditActivity.this, CaptureActivity.class);  
                // Request code 2, used for the scanner that returns a device identifier.
                startActivityForResult(intent, 2);
            }
        });
    }
    
    private void valuedNewDevice(DeviceInfo device)
    {
        String deviceName = mDeviceNameEditText.getText().toString();
        // The registration mode comes from the held device rather than from a form field.
        int regType = getEditDevice().getRegMode();
        String ipdomainAddress = mIpDomainAddressEditText.getText().toString();
        String ddnsAddress = mDDNSAddressEditText.getText().toString();
        String marker = mDDNSMarkerEditText.getText().toString();
        String deviceID = mDeviceIDEditText.getText().toString();
        // Integer.parseInt throws on text that is not a number. This call relies on
        // checkDeviceInfoLegal having accepted the port first, for example "8000" giving 8000.
        int ipdomainPort = Integer.parseInt(mIpDomainPortEditText.getText().toString());
        // The DDNS port is not typed in. For example, mode 2 gives 7071, and mode 0 or 1 gives 80.
        int ddnsPort = 80;
        if (2 == regType)
        {
            ddnsPort = 7071;
        }
        String username = mUserNameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        
        device.setName(deviceName);
        device.setRegMode(regType);
        device.setAddress(ipdomainAddress);
        device.setDDNSAddress(ddnsAddress);
        device.setDDNSMarker(marker);
        device.setPort(ipdomainPort);
        device.setDDNSPort(ddnsPort);
        device.setUserName(username);
        device.setPassword(password);
        device.setDeviceID(deviceID);
    }
    
    /**
     * Returns the first error message found, or null when the form is acceptable. The checks run
     * in order: name, then the mode-specific fields, then port, then username, then password.
     */
    private String checkDeviceInfoLegal()
    {
        String deviceName = mDeviceNameEditText.getText().toString();
        int regMode = getEditDevice().getRegMode();
        String ipdomainAddress = mIpDomainAddressEditText.getText().toString();
        String ddnsAddress = mDDNSAddressEditText.getText().toString();
        String ddnsMarker = mDDNSMarkerEditText.getText().toString();
        String ipdomainPort = mIpDomainPortEditText.getText().toString();
        String userName = mUserNameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String deviceID = mDeviceIDEditText.getText().toString();
        
        String error = null;

        InfoManager infoManager = GlobalApplication.getInstance().getInfoManager();
        if ((deviceName == null) || ("".equals(deviceName)))
        {
             return infoManager.getErrorStringByID(8030);
        }
        
        // Mode 1 needs the IP or domain address. Modes 0 and 2 need the DDNS address and a marker,
        // with a different marker message for each mode. Any other mode needs only the device
        // identifier.
        if (1 == regMode)
        {
            if ((ipdomainAddress == null) || ("".equals(ipdomainAddress)))
            {
                 return infoManager.getErrorStringByID(8032);
            }
        }
        else if ((0 == regMode) || (2 == regMode))
        {
            if ((ddnsAddress == null) || ("".equals(ddnsAddress)))
            {
                 return infoManager.getErrorStringByID(8033);
            }
            
            if (0 == regMode)
            {
                if ((ddnsMarker == null) || ("".equals(ddnsMarker)))
                {
                     return infoManager.getErrorStringByID(8034);
                }
            }
            else if (2 == regMode)
            {
                if ((ddnsMarker == null) || ("".equals(ddnsMarker)))
                {
                     return infoManager.getErrorStringByID(8035);
                }
            }
        }
        else
        {
            if ((deviceID == null) || ("".equals(deviceID)))
            {
                 return infoManager.getErrorStringByID(8035);
            }
        }
        
        if ((ipdomainPort == null) || ("".equals(ipdomainPort)))
        {
             return infoManager.getErrorStringByID(8036);
        }

        // Parses the port; the 1-65535 range check rejects values such as 0 or 70000, and digits
        // that overflow an int get the same message.
        int portValue;
        try
        {
            portValue = Integer.valueOf(ipdomainPort.toString()).intValue();
        }
        catch (NumberFormatException e)
        {
            portValue = 0;
        }
        if (portValue < 1 || portValue > 65535)
        {
            return infoManager.getErrorStringByID(8039);
        }

        if ((userName == null) || ("".equals(userName)))
        {
             return infoManager.getErrorStringByID(8037);
        }

        if ((password == null) || ("".equals(password)))
        {
             return infoManager.getErrorStringByID(8038);
        }

        // The error variable is never reassigned, so reaching this line returns null and means the
        // form passed.
        return error;
    }
    
    /**
     * Returns true and shows a toast when the device clashes. The name check runs first, so when
     * both the name and the device clash, only the name message appears.
     */
    private boolean checkConflickOtherDevice(DeviceInfo device)
    {
        // 'false' means no conflick device
        boolean result = true;
        if (mDeviceManager.deviceNameExist(device))
        {
            String errorString = GlobalApplication.getInstance().getInfoManager().getErrorStringByID(8031);
            CustomToast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (mDeviceManager.isDeviceExist(device))
            {
                String errorString = GlobalApplication.getInstance().getInfoManager().getErrorStringByID(8040);
                CustomToast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
            }
            else
            {
                result = false;
            }
        }
        
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A null Intent skips both cases, even case 1, which reads nothing from the Intent.
        if (data != null)
        {
            switch (resultCode) 
            {
                case 1:
                    // The mode is read back from the held device, not from the returned Intent.
                    int regMode = getEditDevice().getRegMode();
                    mRegTypeTextView.setText(getRegisterString(regMode));
                    // Mode 0 prefills the DDNS address with a fixed host and uses the domain hint.
                    // Every other mode clears the address and uses the device-marker hint.
                    if (regMode == 0)
                    {
                        mDDNSAddressEditText.setText("www.hik-online.com");
                        mDDNSMarkerEditText.setHint(R.string.input_domain);
                    }
                    else
                    {
                        mDDNSAddressEditText.setText("");
                        mDDNSMarkerEditText.setHint(R.string.input_device_marker);
                    }
                    
                    // The text fields are refreshed before showComponents, so the fields that
                    // become visible show values for the newly chosen mode.
                    refreshTextCompoents();
                    showComponents();
                    break;
                    
                case 2:
                    // The identifier arrives under the extra key "Device ID".
                    String deviceID = data.getExtras().getString("Device ID");
                    mDeviceIDEditText.requestFocus();
                    mDeviceIDEditText.setText(deviceID);
                    // Setting the selection to the string length places the cursor after the last
                    // character of the scanned identifier.
                    mDeviceIDEditText.setSelection(deviceID.length());
                    break;
                    
                default:
                    break;
            }
        }
    }

}
