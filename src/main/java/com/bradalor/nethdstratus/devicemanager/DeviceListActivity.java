/*
 * Lists every device in GlobalAppManager's device list and routes the user to add, view or delete
 * one. refreshData rebuilds mListData, a list of single-entry maps keyed "device_item_key", which
 * DeviceListAdapter reads through the same list reference. onStart refreshes the list each time
 * the screen starts, unless DeviceInfoActivity.mIsStartLive asks it to close with RESULT_OK. The
 * add button and an item click prepare the edit device through setIsNewDevice and setEditDevice,
 * then start DeviceEditActivity with action 1 or DeviceViewActivity with action 2.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedChannelManager;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceListActivity extends DeviceBaseActivity {	
	public static String TAG = "DeviceListActivity";
	
	/**
	 * Shared by reference with the adapter, so refreshData and deletedDevice change it in place
	 * and then call notifyDataSetChanged.
	 */
	private List<HashMap<String, DeviceInfo>> mListData = new ArrayList<HashMap<String, DeviceInfo>>();
	
	private DeviceManager mDeviceManager; 
	private DeviceListAdapter mDeviceListAdapter;
	private ListView mDeviceListView;
	
	private SelectedChannelManager mSelectedChannelManager;
	
	/**
	 * Assigned at the end of setListener. The long-click handler reads this field only when a long
	 * click happens, which is after that assignment, so the delete dialog receives a non-null
	 * listener.
	 */
	private OnDeleteDeviceListener deleteDeviceListener;
		
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		super.setToolbarVisible(false);
		setContentView(R.layout.devicelist_activity);
		
		mDeviceManager = GlobalAppManager.getInstance().getDeviceManager();
		mSelectedChannelManager = GlobalAppManager.getInstance().getSelectedChannelManager();
		
		findView();
		
		setListener();
	}	

	@Override
	protected void onStart() {
		super.onStart();
		// finish does not end this method, so the flag is still cleared after it; if the flag
		// stayed true, the list would close again on its next start.
		if ( DeviceInfoActivity.mIsStartLive )
		{
			setResult(Activity.RESULT_OK);
			finish();
			DeviceInfoActivity.mIsStartLive = false;
		}
		else
		{
			refreshData();
		}
	}
	
	/*************************************************************************
	 * 
	 * @Title: findView
	 * 
	 **************************************************************************/
	private void findView()
	{
		setTitle(R.string.configure_device_manager);		
		
		mDeviceListView = (ListView)findViewById(R.id.devicemanager_device_list);

		mDeviceListAdapter = new DeviceListAdapter(this, mListData);
		mDeviceListView.setAdapter(mDeviceListAdapter);
		
		super.setRightButtonBG(R.drawable.navigationbar_add_button_selector);
		super.getRightButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At or above DeviceManager.MAX_DEVICE_NUM devices, a toast is shown and the add
				// screen is not opened.
				if ( GlobalAppManager.getInstance().getDeviceList().size() >= DeviceManager.MAX_DEVICE_NUM )
				{
					// check the max number of the device items
					String strError = GlobalApplication.getInstance().getInfoManager().getErrorStringByID(8041);
					CustomToast.makeText(DeviceListActivity.this, strError, Toast.LENGTH_SHORT).show();				
				}	
				else
				{
					// The new-device flag and the edit device must be set before startActivity,
					// because DeviceInfoActivity reads them in onCreate through isNewDevice and
					// getEditDevice.
					setIsNewDevice(true);
					DeviceInfo deviceInfo = new DeviceInfo();
					setEditDevice(deviceInfo);
					// device id register type
					deviceInfo.setRegMode(3);
					
					Intent intent = new Intent();
			        intent.putExtra("device_action_key", 1 );
			        intent.setClass(DeviceListActivity.this, DeviceEditActivity.class);
			        startActivity(intent);
				}
			}
		});
	}
	
	/*************************************************************************
	 * 
	 * @Title: refreshData
	 * 
	 **************************************************************************/
	public void refreshData()
	{		
		HashMap<String, DeviceInfo> item;
		// Clearing first keeps the list from growing on every onStart; the map wrapper is what
		// DeviceListAdapter unpacks.
		mListData.clear();		
		
		for ( DeviceInfo deviceInfo : GlobalAppManager.getInstance().getDeviceList() )
		{			
			item = new HashMap<String, DeviceInfo>();
			item.put("device_item_key", deviceInfo);							
			mListData.add(item);	
		}	
		
		mDeviceListAdapter.notifyDataSetChanged();
	}	
	
	/*************************************************************************
	 * 
	 * @Title: setListener
	 * 
	 **************************************************************************/
	private void setListener()
	{
		mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {	
				DeviceInfo deviceInfo = mListData.get(position).get("device_item_key");
			
				// A fresh DeviceInfo is passed to cloneDevice on the listed device, and that fresh
				// object, not the listed one, becomes the edit device.
				DeviceInfo copyDevice  = new DeviceInfo();
				deviceInfo.cloneDevice(copyDevice);				
				
				setIsNewDevice(false);
				setEditDevice(copyDevice);
				
				Intent intent = new Intent();
		        intent.putExtra("device_action_key", 2 );
		        intent.setClass(DeviceListActivity.this, DeviceViewActivity.class);
				
		        startActivity(intent);
			}			
		});
		
		mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				final DeviceInfo deviceInfo = mListData.get(position).get("device_item_key");
				BuildDeviceDialog.buildDeleteDeviceDialog(deleteDeviceListener, DeviceListActivity.this, deviceInfo.getName(), deviceInfo.getID()).show();
				
				return true;
			}	
		});
		
		
		deleteDeviceListener = new OnDeleteDeviceListener(){

			@Override
			public void onDevice(long deviceID) {
				deletedDevice(deviceID);
			}
			
		};
	}
	
	/**************************************************************************
	 * 
	 * @Description: delete the device with the given deviceID
	 * 
	 * @param deviceID
	 * 
	 **************************************************************************/
	private void deletedDevice( long deviceID )
	{		
		
		// Removes the device from the manager, this list, the selected channels and the playback
		// selection, then redraws the list.
		mDeviceManager.removeDevice(deviceID);
		
		for ( HashMap<String, DeviceInfo> deviceInfoItem : mListData )
		{
			DeviceInfo deviceInfo = deviceInfoItem.get("device_item_key");
			
			if ( deviceInfo.getID() == deviceID )
			{
				// The break is required: continuing the for-each loop after removing from
				// mListData would make its iterator throw ConcurrentModificationException. Only
				// the first entry with a matching ID is removed.
				mListData.remove(deviceInfoItem);
				break;
			}
		}
		
		mSelectedChannelManager.deleteDevice(deviceID);
		SelectedItemInfo playbackSelectedItem = GlobalAppManager.getInstance().getPlayBackSelectedItem();
		// The playback selection is cleared only when it belongs to the deleted device.
		if ( playbackSelectedItem != null && playbackSelectedItem.getDeviceID() == deviceID )
		{
			// clear the channel selected
			GlobalAppManager.getInstance().setPlayBackSelectedItem(null);
		}

		mDeviceListAdapter.notifyDataSetChanged();		
	}	
	
}
