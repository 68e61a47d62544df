/*
 * Shared base for the device add, view and edit screens. onCreate restores saved data, reads the
 * action type from the intent extra "device_action_key" and binds every field of the
 * deviceedit_activity layout. It then fills the fields either with generated defaults or from the
 * device returned by getEditDevice, and last calls the subclass's setListener. The registration
 * mode of that device decides which rows are shown (DDNS, IP/domain or device ID) and what the
 * DDNS marker row is labelled. onPause calls savedData, the counterpart of getSavedData in
 * onCreate.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.util.Utility;

import java.util.List;

public abstract class DeviceInfoActivity extends DeviceBaseActivity {
	
	/**
	 * Filled in onCreate from GlobalAppManager before findViews runs.
	 */
	protected DeviceManager mDeviceManager;
	// 1 = add, 2 = view, 3 = edit
	protected int mActionType = 1; 		

	/**
	 * findViews gives the right button a save background for action 1 and an edit background for
	 * actions 2 and 3.
	 */
	protected Button mLeftButton;
	protected Button mRightButton;		
	
	protected EditText mDeviceNameEditText;
	protected TextView mRegTypeTextView;
	
	/**
	 * Each TableRow and the ImageView line below it are shown or hidden together by the show*Mode
	 * methods, according to the registration mode of the edit device.
	 */
	protected TableRow mIpDomainAddressRow;
	protected TextView mIpDomainAddressTextView;
	protected EditText mIpDomainAddressEditText;
	
	protected TableRow mDDNSMarkerRow;
	protected TextView mDDNSMarkerTextView;
	protected EditText mDDNSMarkerEditText;
	
	protected TableRow mIpDomainPortRow;
	protected TextView mIpDomainPortTextView;
	protected EditText mIpDomainPortEditText;
	
	protected EditText mUserNameEditText;
	protected EditText mPasswordEditText;
	
	protected TableRow mDeviceIDRow;
	protected TextView mDeviceIDTextView;
	protected EditText mDeviceIDEditText;
	
	protected TableRow mDDNSAddressRow;
	protected TextView mDDNSAddressTextView;
	protected EditText mDDNSAddressEditText;
	
	/**
	 * Holds the sum of the three channel counts; initFocusPosition leaves its cursor alone, and
	 * mLoginErrorEditText is bound here but never written in this class.
	 */
	protected EditText mChannelCountEditText;
	protected EditText mLoginErrorEditText;
	
	protected Button mStartLiveButton;
	
	protected ImageView mDeviceNameLine;
	protected ImageView mRegTypeLine;
	protected ImageView mIpDomainAddressLine;
	protected ImageView mIpDomainPortLine;
	protected ImageView mUserNameLine;
	protected ImageView mPasswordLine;
	protected ImageView mDeviceIDLine;
	protected ImageView mDDNSAddressLine;
	protected ImageView mDDNSMarkerLine;
	protected ImageView mChannelNumLine;
	
	protected ImageView mDeviceIDTwoDimensionalCodeButton;
	protected ImageView mRegTypeArrow;	
	
	/**
	 * Static, so it is shared by all instances; DeviceListActivity.onStart reads it, and when it
	 * is true finishes with RESULT_OK and resets it to false.
	 */
	public static boolean mIsStartLive;
	
	protected LinearLayout mRegTypeLayout;
	protected RelativeLayout mProgressFrame;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setToolbarVisible(false);
		// findViews looks up every field in this layout, so it must be set before findViews runs.
		setContentView(R.layout.deviceedit_activity);
		
		// The inherited getSavedData runs before the action type and the views are read; its
		// counterpart savedData runs in onPause.
		getSavedData();
		
		/********************* get Action Type **************************/
		Intent intent = getIntent();
		
		// Without an intent, mActionType keeps its field default of 1 (add); a missing extra also
		// falls back to 1.
		if ( intent != null )
		{
			int actionType = intent.getIntExtra("device_action_key", 1);
			setActionType(actionType);
		}
		
		/**************** setup the common components information ***************/
		mDeviceManager = GlobalAppManager.getInstance().getDeviceManager();
		// Order matters: setActionType must run first because findViews picks the right button
		// background from getActionType, and findViews must run before initComponentsContent and
		// setListener, which both use the bound views.
		findViews();
		initComponentsContent(getActionType());
		// setListener is abstract, so the concrete screen attaches its handlers only after every
		// field holds its view and its initial content.
		setListener();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Runs each time the screen leaves the foreground, so edits are handed to savedData even
		// if the screen is never reopened.
		savedData();
	}
	
	/*************************************************************************
	 * 
	 * @Title: findViews
	 * 
	 **************************************************************************/
	private void findViews()
	{
		mLeftButton  = (Button)this.findViewById(R.id.base_left_button);
		mRightButton = (Button)this.findViewById(R.id.base_right_button);
		
		mLeftButton.setBackgroundResource(R.drawable.navigationbar_back_button_selector);
		
		// Action types other than 1, 2 and 3 leave the right button with the background the layout
		// gave it.
		switch ( getActionType())
		{
			// add
			case 1:
			{
				mRightButton.setBackgroundResource(R.drawable.navigationbar_save_button_selector);
				break;
			}
			
			// view or edit
			case 2:
			case 3:
			{
				mRightButton.setBackgroundResource(R.drawable.navigationbar_edit_button_selector);
				break;
			}
			
			default:
				break;
		}
		
		// get the components references
		mDeviceNameEditText = (EditText)findViewById(R.id.deviceedit_devicename_editview);
		mDeviceNameLine     = (ImageView)findViewById(R.id.deviceedit_devicename_line);
		
		mRegTypeLayout  = (LinearLayout)findViewById(R.id.deviceedit_deviceregtype_layout);
		mRegTypeTextView    = (TextView)findViewById(R.id.deviceedit_deviceregtype_textview);
		mRegTypeLine        = (ImageView)findViewById(R.id.deviceedit_deviceregtype_line);
		mRegTypeArrow       = (ImageView)findViewById(R.id.deviceedit_deviceregtype_arrow);
		
		mIpDomainAddressRow  = (TableRow)findViewById(R.id.deviceedit_ipdomain_address_row);
		mIpDomainAddressTextView = (TextView)findViewById(R.id.deviceedit_ipdomain_address_textview);
		mIpDomainAddressEditText = (EditText)findViewById(R.id.deviceedit_ipdomain_address_editview);
		mIpDomainAddressLine = (ImageView)findViewById(R.id.deviceedit_ipdomain_address_line);
		
		mDDNSAddressRow  = (TableRow)findViewById(R.id.deviceedit_ddns_address_row);
		mDDNSAddressTextView = (TextView)findViewById(R.id.deviceedit_ddns_address_textview);
		mDDNSAddressEditText = (EditText)findViewById(R.id.deviceedit_ddns_address_editview);
		mDDNSAddressLine = (ImageView)findViewById(R.id.deviceedit_ddns_address_line);
		
		mDDNSMarkerRow  = (TableRow)findViewById(R.id.deviceedit_ddns_marker_row);
		mDDNSMarkerTextView = (TextView)findViewById(R.id.deviceedit_ddns_marker_textview);
		mDDNSMarkerEditText = (EditText)findViewById(R.id.deviceedit_ddns_marker_editview);
		mDDNSMarkerLine = (ImageView)findViewById(R.id.deviceedit_ddns_marker_line);
		
		mDeviceIDRow      = (TableRow)findViewById(R.id.deviceedit_device_id_row);
		mDeviceIDTextView = (TextView)findViewById(R.id.deviceedit_device_id_textview);
		mDeviceIDEditText = (EditText)findViewById(R.id.deviceedit_device_id_editview);
		mDeviceIDLine     = (ImageView)findViewById(R.id.deviceedit_device_id_line);
		mDeviceIDTwoDimensionalCodeButton = (ImageView)findViewById( R.id.deviceedit_device_id_two_dimensional_code_imageview );
		
		mIpDomainPortRow  = (TableRow)findViewById(R.id.deviceedit_ipdomain_port_row);
		mIpDomainPortTextView = (TextView)findViewById(R.id.deviceedit_ipdomain_port_textview);
		mIpDomainPortEditText = (EditText)findViewById(R.id.deviceedit_ipdomain_port_editview);
		mIpDomainPortLine = (ImageView)findViewById(R.id.deviceedit_ipdomain_port_line);
		
		mUserNameEditText = (EditText)findViewById(R.id.deviceedit_username_editview);
		mUserNameLine     = (ImageView)findViewById(R.id.deviceedit_username_line);
		
		mPasswordEditText = (EditText)findViewById(R.id.deviceedit_password_editview);
		mPasswordLine = (ImageView)findViewById(R.id.deviceedit_password_line);
		
		mChannelCountEditText = (EditText)findViewById(R.id.deviceedit_channel_count_editview);
		mLoginErrorEditText = (EditText)findViewById(R.id.deviceedit_channel_error_editview);
		mChannelNumLine = (ImageView)findViewById(R.id.deviceedit_channel_count_line);
		mProgressFrame = (RelativeLayout)findViewById(R.id.deviceedit_progress_frame);
		
		mStartLiveButton = (Button)findViewById( R.id.deviceedit_startlive_button );		
	}	
	
	/*************************************************************************
	 * 
	 * @Title: initComponentsContent
	 * 
	 **************************************************************************/
	private void initComponentsContent(int actionType)
	{
		// Action 1 still loads an existing device when isNewDevice reports false, so the add
		// screen can reopen a device that was already created. Any other action value leaves every
		// field as the layout defines it, but initFocusPosition still runs.
		switch ( actionType )
		{
			// the action is add device
			case 1:
			{
				if ( isNewDevice() ) // the device is new device
				{
					initAddDeviceComponents();
				}
				else // the device is created already, use the device's content to create the components
				{
					initEditDeviceComponents();
				}
				
				break;
			}
			
			// the action is view or edit device
			case 2:
			case 3:
			{
				initEditDeviceComponents();
				break;
			}
			
			default:
				break;
		}
		
		// Runs after the text is set, so each cursor lands after the loaded text rather than at
		// position 0.
		initFocusPosition();
	}
	
	/*************************************************************************
	 * 
	 * @Title: initAddDeviceComponents
	 * 
	 **************************************************************************/
	private void initAddDeviceComponents()
	{
		// Builds the defaults for a new device: a generated name not yet in use, the device ID
		// registration label, port 8000, the user name and password from string resources, a
		// channel count of 0, and empty address, marker and device ID.
		Resources res = GlobalApplication.getInstance().getResources();
		String defaultName     = "Device 01";
		String defaultPassword = "";
		int defaultCount       = 0;
		// device id register type
		int defaultRegType     = 3;
		String defaultAddress  = "";
		String defaultDDNSAddress = "www.hik-online.com";
		String defaultDDNSMarker  = "";
		String defaultUserName = "";
		int defaultPort        = 8000;
		
		// These resource strings replace the empty initial values above, so those empty values are
		// never shown.
		defaultUserName = res.getString(R.string.default_username);
		defaultPassword = res.getString(R.string.default_password);
		
		List<DeviceInfo> devices = GlobalAppManager.getInstance().getDeviceList();
		// Candidates run from 1 to size + 1. The existing devices can occupy at most size of these
		// names, so a free one is found as long as Utility.pad keeps the numbers distinct. For
		// example, with three devices whose names match candidates 1 and 2, both are rejected and
		// candidate 3 is chosen. If every candidate is taken, defaultName stays "Device 01".
		int newDeviceID          = 1;
		String  newName;
		
		// pick the first numbered name not used by an existing device
		for ( ; newDeviceID <= devices.size() + 1; newDeviceID++ )
		{
			newName = res.getString(R.string.demo) 
                + " " + Utility.pad(newDeviceID);
			
			boolean newNameExisted = false;
	
			// Uses equals on the candidate, so a device whose name is null never matches.
			for ( DeviceInfo deviceItem : devices )
			{
				if ( newName.equals(deviceItem.getName()))
				{
					newNameExisted = true;
					break;
				}
			}
	
			if ( !newNameExisted )
			{
				defaultName = newName;
				break;
			}
		}
	
		mDeviceNameEditText.setText(defaultName);
		// The label comes from the fixed register type 3, while refreshTextCompoents and
		// showComponents read the mode from getEditDevice; DeviceListActivity sets that mode to 3
		// before it opens the add screen.
		mRegTypeTextView.setText(getRegisterString(defaultRegType));
		mIpDomainAddressEditText.setText(defaultAddress);
		mDDNSAddressEditText.setText(defaultDDNSAddress);
		mDDNSMarkerEditText.setText(defaultDDNSMarker);		
		// Appending "" turns the int into its decimal text, so 8000 becomes "8000".
		mIpDomainPortEditText.setText(defaultPort + "");
		mUserNameEditText.setText(defaultUserName);
		mPasswordEditText.setText(defaultPassword);
		mChannelCountEditText.setText(defaultCount + "");
		mDeviceIDEditText.setText("");
		
		/*refresh the ddns types */
		refreshTextCompoents();
				
		showComponents();
	}
	
	/*************************************************************************
	 * 
	 * @Title: initFocusPosition
	 * 
	 **************************************************************************/
	private void initFocusPosition()
	{
		/********************* set the cursor to the end of each text ************************************/
		if ( mDeviceNameEditText.getText() != null )
		{
			// Each field is checked for null text before use; setSelection(length) puts the cursor
			// after the last character, for example at index 9 for a 9-character name.
			String content = mDeviceNameEditText.getText().toString();
			mDeviceNameEditText.setSelection(content.length());
		}
				
		if ( mIpDomainAddressEditText.getText() != null )
		{			
			String content = mIpDomainAddressEditText.getText().toString();
			mIpDomainAddressEditText.setSelection(content.length());
		}
				
		if ( mDDNSAddressEditText.getText() != null )
		{			
			String content = mDDNSAddressEditText.getText().toString();
			mDDNSAddressEditText.setSelection(content.length());
		}
		
		if ( mDDNSMarkerEditText.getText() != null )
		{			
			String content = mDDNSMarkerEditText.getText().toString();
			mDDNSMarkerEditText.setSelection(content.length());
		}
		
		if ( mIpDomainPortEditText.getText() != null )
		{			
			String content = mIpDomainPortEditText.getText().toString();
			mIpDomainPortEditText.setSelection(content.length());
		}
				
		if ( mUserNameEditText.getText() != null )
		{			
			String content = mUserNameEditText.getText().toString();
			mUserNameEditText.setSelection(content.length());
		}
				
		if ( mPasswordEditText.getText() != null )
		{			
			String content = mPasswordEditText.getText().toString();
			mPasswordEditText.setSelection(content.length());
		}
				
		if ( mDeviceIDEditText.getText() != null )
		{			
			String content = mDeviceIDEditText.getText().toString();
			mDeviceIDEditText.setSelection(content.length());
		}
	}
	
	/*************************************************************************
	 * 
	 * @Title: initEditDeviceComponents
	 * 
	 **************************************************************************/
	private void initEditDeviceComponents()
	{
		// Every field is read from the device returned by getEditDevice; that device must be
		// non-null, because its getters are called without a check.
		DeviceInfo deviceItem = getEditDevice();
	
		String name        = deviceItem.getName();
		int regType        = deviceItem.getRegMode();
		String address     = deviceItem.getAddress();
		String ddnsAddress = deviceItem.getDDNSAddress();
		String ddnsMarker  = deviceItem.getDDNSMarker();
		int port           = deviceItem.getPort();
		String userName    = deviceItem.getUserName();
		String password    = deviceItem.getPassword();
		// The shown count is the total of the three channel kinds; for example, 4 channels plus 2
		// IP channels plus 1 zero channel displays 7.
		int count          = deviceItem.getChannelCount() + deviceItem.getIPChannelCount() + deviceItem.getZeroChannelCount();
		String deviceID    = deviceItem.getDeviceID();
	
		mDeviceNameEditText.setText(name);
		mRegTypeTextView.setText(getRegisterString(regType));
		mIpDomainAddressEditText.setText(address);
		mDDNSAddressEditText.setText(ddnsAddress);
		mDDNSMarkerEditText.setText(ddnsMarker);
		mIpDomainPortEditText.setText(port + "");
		mUserNameEditText.setText(userName);
		mPasswordEditText.setText(password);
		mChannelCountEditText.setText(count + "");
		mDeviceIDEditText.setText(deviceID);
		
		/*refresh the ddns types */
		refreshTextCompoents();
		
		showComponents();
	}
	
	/*************************************************************************
	 * 
	 * @Title: getRegisterString
	 * 
	 **************************************************************************/
	protected String getRegisterString( int regMode )
	{
		// Maps registration mode 0 to the easy DDNS text, 1 to IP/domain, 2 to IP server and 3 to
		// device ID; any other mode returns an empty string, which blanks the label.
		String registerContentStr = "";
		Resources res = GlobalApplication.getInstance().getResources();
		
		switch ( regMode )
		{
			// easy ddns
			case 0:
			{
				registerContentStr = res.getString(R.string.reg_easy_ddns);				
				break;
			}
			
			// ip / domain
			case 1:
			{
				registerContentStr = res.getString(R.string.reg_ip_domain);	
				break;
			}
			
			// ip server
			case 2:
			{
				registerContentStr = res.getString(R.string.reg_ipserver);	
				break;
			}
			
			// device id
			case 3:
			{
				registerContentStr = res.getString(R.string.reg_device_id);	
				break;
			}
			
			default:
				break;
		}


		
		return registerContentStr;
	}
	
	private String getDDNSMarkerString( int ddnsType )
	{
		// Only modes 0 and 2 have a marker label: easy DDNS uses the device_domain string and IP
		// server uses the device_marker string. Every other mode yields an empty string. The only
		// caller, refreshTextCompoents, passes only 0 or 2.
		String ddnsMarkerStr = "";
		Resources res = GlobalApplication.getInstance().getResources();
		
		switch ( ddnsType )
		{
			// easy ddns
			case 0:
			{
				ddnsMarkerStr = res.getString(R.string.device_domain);				
				break;
			}
			
			// ip server
			case 2:
			{
				ddnsMarkerStr = res.getString(R.string.device_marker);		
				break;
			}		
			
			default:
				break;
		}


		
		return ddnsMarkerStr;
	}

	/*************************************************************************
	 * 
	 * @Title: showComponents
	 * 
	 **************************************************************************/
	protected void showComponents()
	{
		// The mode is read from getEditDevice, not from the label text, so a subclass that changes
		// the mode must update the edit device before calling this again. Modes 0 and 2 share the
		// DDNS layout, and unknown modes leave every row as it was.
		int regType = getEditDevice().getRegMode();

		switch ( regType )
		{
			// user select the easy ddns and ip server register type
			case 0:
			case 2:
			{
				showDDNSMode();
				break;
			}

			// user select the device id register type
			case 3:
			{
				showDeviceIDMode();				
				break;
			}

			// user select the ip domain register type
			case 1:
			{
				showIPDomainMode();
				break;
			}

			default:
				break;
		}
	}
	
	/*************************************************************************
	 * 
	 * @Title: refreshTextCompoents
	 * 
	 **************************************************************************/
	protected void refreshTextCompoents()
	{
		// Only modes 0 and 2 change the marker label; for modes 1 and 3, showComponents hides the
		// marker row and its previous label is left untouched.
		int regType = getEditDevice().getRegMode();

		switch ( regType )
		{
			// user select the easy ddns and ip server register type
			case 0:
			case 2:
			{
				mDDNSMarkerTextView.setText(getDDNSMarkerString(regType));
				
				break;
			}

			default:
				break;
		}
	}
	
	/*************************************************************************
	 * 
	 * @Title: showDeviceIDMode
	 * 
	 **************************************************************************/
	private void showDeviceIDMode()
	{
		// Shows the device ID row and hides the address, DDNS address and marker rows. The port
		// row and its line are not touched, so they keep whatever visibility they had before.
		mDeviceIDRow.setVisibility(View.VISIBLE);
		mDeviceIDLine.setVisibility(View.VISIBLE);
		
		mIpDomainAddressRow.setVisibility(View.GONE);
		mIpDomainAddressLine.setVisibility(View.GONE);
		
		mDDNSAddressRow.setVisibility(View.GONE);
		mDDNSAddressLine.setVisibility(View.GONE);
		
		mDDNSMarkerRow.setVisibility(View.GONE);
		mDDNSMarkerLine.setVisibility(View.GONE);
	}
	
	/*************************************************************************
	 * 
	 * @Title: showIPDomainMode
	 * 
	 **************************************************************************/
	private void showIPDomainMode()
	{
		// The address and port rows are shown. The DDNS address, marker and device ID rows are set
		// to GONE, which also removes their layout space, unlike INVISIBLE.
		mIpDomainAddressRow.setVisibility(View.VISIBLE);
		mIpDomainAddressLine.setVisibility(View.VISIBLE);
		
		mIpDomainPortRow.setVisibility(View.VISIBLE);
		mIpDomainPortLine.setVisibility(View.VISIBLE);
		
		mDDNSAddressRow.setVisibility(View.GONE);
		mDDNSAddressLine.setVisibility(View.GONE);
		
		mDDNSMarkerRow.setVisibility(View.GONE);
		mDDNSMarkerLine.setVisibility(View.GONE);
		
		mDeviceIDRow.setVisibility(View.GONE);
		mDeviceIDLine.setVisibility(View.GONE);		
	}
	
	/*************************************************************************
	 * 
	 * @Title: showDDNSMode
	 * 
	 **************************************************************************/
	private void showDDNSMode()
	{
		// Shows the DDNS address and marker rows, and hides the IP/domain address, port and device
		// ID rows.
		mDDNSAddressRow.setVisibility(View.VISIBLE);
		mDDNSAddressLine.setVisibility(View.VISIBLE);
		
		mDDNSMarkerRow.setVisibility(View.VISIBLE);
		mDDNSMarkerLine.setVisibility(View.VISIBLE);
		
		mIpDomainAddressRow.setVisibility(View.GONE);
		mIpDomainAddressLine.setVisibility(View.GONE);		
		
		mIpDomainPortRow.setVisibility(View.GONE);
		mIpDomainPortLine.setVisibility(View.GONE);
		
		mDeviceIDRow.setVisibility(View.GONE);
		mDeviceIDLine.setVisibility(View.GONE);
	}	

	/*************************************************************************
	 * 
	 * @Title: setActionType
	 * 
	 **************************************************************************/
	private void setActionType( int actionType )
	{
		// Called only from onCreate, before findViews reads the value back through getActionType.
		mActionType = actionType;
	}	
	
	/*************************************************************************
	 * 
	 * @Title: getActionType
	 * 
	 **************************************************************************/
	protected int getActionType()
	{
		return mActionType;
	}
	
	/*************************************************************************
	 * 
	 * @Title: setListener
	 * 
	 **************************************************************************/
	abstract protected void setListener();
}
