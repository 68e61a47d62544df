/*
 * Draws each register-type row itself instead of using SimpleAdapter's key-to-view binding. It
 * inflates a row view or reuses one, sets the option's label, and marks the row's indicator
 * selected when the option's type equals OptionStruct.selected_type.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.devicemanager.DeviceRegOptionActivity.OptionStruct;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * UI adapter to display the device register type options.
 */
public class DeviceRegOptionAdapter extends SimpleAdapter {
	
	// Adapter variables
	private ArrayList<HashMap<String, OptionStruct>> mListData;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	
	public DeviceRegOptionAdapter(Context context, ArrayList<HashMap<String, OptionStruct>> data) {
		
		// The from/to mappings are null because getView is overridden and binds rows by hand.
		super(context, data, R.layout.deviceregister_option_item, null, null);
		mContext = context;
        mListData = data;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is offered; a reused row gets both its text and its
		// selection rebound below.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.deviceregister_option_item, parent, false);
		}
		OptionStruct data = mListData.get(position).get("register_type");
		
		bindView(convertView, data);
		return convertView;
	}
	
	private void bindView(View v, OptionStruct data) {
		TextView textView = (TextView) v.findViewById(R.id.deviceregister_option_textview);
		ImageView checkbox = (ImageView) v.findViewById(R.id.deviceregister_option_button);
		
		textView.setText(data.getTextResID());
		// One row matches when selected_type is 1 or 3; any other value leaves both rows
		// unselected.
		if (OptionStruct.selected_type == data.getRegType()) {
			checkbox.setSelected(true);
		}
		else {
			checkbox.setSelected(false);
		}
	}
}
