/*
 * Lets the user choose how the device being edited registers, showing two options in a list and
 * writing the chosen mode back to that device before closing with a result. The static
 * OptionStruct.selected_type is shared with DeviceRegOptionAdapter, which marks a row as selected
 * when that row's type equals it, so it must hold the current mode whenever rows are drawn.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.bradalor.nethdstratus.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceRegOptionActivity extends DeviceBaseActivity{
	private ListView mOptionListView;
	
	private ArrayList<HashMap<String, OptionStruct>> mListData = new ArrayList<HashMap<String, OptionStruct>>();
	private DeviceRegOptionAdapter mAdapter;
	private Button mLeftButton;
	private Button mRightButton;
	
	/**
	 * Pairs a register mode value with the string resource shown for it; each list row holds one
	 * under the key "register_type".
	 */
	public static class OptionStruct {
		private int mRegType = 0;
		private int mTextResID;
		
		public static int selected_type = 0;	// 0 - default; 1 - IP/Domain; 3 - Device ID
		
		public OptionStruct (int nType, int nResID) {
			mRegType = nType;
			mTextResID = nResID;
		}
		
		public int getRegType() {
			return mRegType;
		}
		
		public int getTextResID() {
			return mTextResID;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	super.setToolbarVisible(false);
    	super.getLeftButton().setVisibility(View.GONE);
    	super.getRightButton().setVisibility(View.GONE);
        setContentView(R.layout.deviceregister_option_activity);
        
        getSavedData();
        findViews();
        setListener();
        
        // Must run after findViews, because it calls notifyDataSetChanged on the adapter created
        // there.
        createListData();
        
        // Display selected type.
        OptionStruct.selected_type = super.getEditDevice().getRegMode();
    }
    
    private void findViews() {
    	setTitle(R.string.register_type);
    	
    	mLeftButton = (Button)findViewById(R.id.base_left_button);
    	mLeftButton.setBackgroundResource(R.drawable.navigationbar_back_button_selector);
    	mRightButton = (Button)findViewById(R.id.base_right_button);
    	mRightButton.setBackgroundResource(R.drawable.navigationbar_save_button_selector);
    	
    	mAdapter = new DeviceRegOptionAdapter(this, mListData);
    	
    	mOptionListView = (ListView)findViewById(R.id.deviceregister_listview);
    	mOptionListView.setAdapter(mAdapter);
    }
    
    private void setListener() {
    	mOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row order follows createListData: row 0 is the IP/Domain option (type 1) and any
				// other row is the Device ID option (type 3), so tapping row 1 stores 3 as the
				// edit device's register mode.
				if (position == 0) {
					OptionStruct.selected_type = 1;
				}
				else {
					OptionStruct.selected_type = 3;
				}
				
				Intent returnIntent = new Intent();
				getEditDevice().setRegMode(OptionStruct.selected_type);
				// The returned intent carries no extras; the chosen mode reaches the caller only
				// through the edit device set just above.
				setResult(1, returnIntent);
				finish();
			}
    	});
    }
    
    private void createListData() {
    	mListData.clear();
    	
    	HashMap<String, OptionStruct> item1 = new HashMap<String, OptionStruct>();
    	item1.put("register_type", new OptionStruct(1, R.string.reg_ip_domain));
    	mListData.add(item1);
    	
    	HashMap<String, OptionStruct> item2 = new HashMap<String, OptionStruct>();
    	item2.put("register_type", new OptionStruct(3, R.string.reg_device_id));
    	mListData.add(item2);
    	
    	mAdapter.notifyDataSetChanged();
    }
}
