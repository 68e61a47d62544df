/*
 * Renders each row of the device list from a list of maps that hold a DeviceInfo under
 * "device_item_key". getView reuses or inflates a devicelist_item view, and bindView fills in the
 * device name and a one-line summary of registration mode, address and channel total. The list
 * passed to the constructor is kept by reference, so in-place changes by the activity appear after
 * notifyDataSetChanged.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.global.GlobalApplication;

import java.util.HashMap;
import java.util.List;

public class DeviceListAdapter extends SimpleAdapter {

	private Context mContext;

	private List<HashMap<String, DeviceInfo>> mData;	
	private int mLayoutResourceId;
	private LayoutInflater mLayoutInflater;
	
	public DeviceListAdapter(Context context, List<HashMap<String, DeviceInfo>> data) {
		// SimpleAdapter's own binding is not used, because getView never calls super; this is why
		// the from and to arrays are null.
		super(context, data, R.layout.devicelist_item, null, null);
		
		this.mContext = context;
		this.mData = data;
		
		mLayoutResourceId = R.layout.devicelist_item;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		
		final View view;
		
		// A recycled convertView still shows the previous row's text, so bindView must set both
		// text views every time.
		if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.devicelist_item, parent,
					false);
		} else {
			view = convertView;
		}	
		
		DeviceInfo deviceInfo = mData.get(position).get("device_item_key");		
		bindView(view, deviceInfo);

		return view;
	}
	
	/*************************************************************************
	 * 
	 * @Title: bindView
	 * 
	 **************************************************************************/
	private void bindView( View view, DeviceInfo deviceInfo )
	{
		TextView tvDeviceName = (TextView)view.findViewById(R.id.devicemanager_device_name);
		TextView tvDeviceInfo = (TextView)view.findViewById(R.id.devicemanager_device_info);
		
		tvDeviceName.setText(deviceInfo.getName());
		
		StringBuilder strInfo   = new StringBuilder();
		Resources res = GlobalApplication.getInstance().getResources();
		int regMode = deviceInfo.getRegMode();
		
		// Mode 3 and any unknown mode fall to the default and get the device ID label.
		switch ( regMode )
		{
			// easy ddns
			case 0:
			{
				strInfo.append(res.getString(R.string.reg_easy_ddns));
				break;
			}
			
			// ip / domain
			case 1:
			{
				strInfo.append(res.getString(R.string.reg_ip_domain));
				break;
			}
			
			// ip server
			case 2:
			{
				strInfo.append(res.getString(R.string.reg_ipserver));
				break;
			}
			
			default:
			{
				strInfo.append(res.getString(R.string.reg_device_id));
				break;
			}
		}
		
		strInfo.append(":");
		strInfo.append(" ");
		
		// This switch has no default, so an unknown mode adds nothing after the ": " label. For
		// example, mode 1 with address A, port 8000 and channel counts 4, 2 and 0 gives
		// "<IP/domain label>: A:8000,  <channel count label>:6".
		switch ( regMode )
		{
			// device id
			case 3:
			{
				strInfo.append(deviceInfo.getDeviceID());
				strInfo.append(":");
				strInfo.append(deviceInfo.getPort());
				break;
			}
			
			// ip / domain
			case 1:
			{				
				strInfo.append(deviceInfo.getAddress());
				strInfo.append(":");
				strInfo.append(deviceInfo.getPort());
				break;
			}
			
			// ip server, easy ddns
			case 2:
			case 0:
			{
				// The DDNS modes show getDDNSPort rather than getPort, followed by the marker in
				// parentheses.
				strInfo.append(deviceInfo.getDDNSAddress());
				strInfo.append(":");
				strInfo.append(deviceInfo.getDDNSPort());
				strInfo.append("(");
				strInfo.append(deviceInfo.getDDNSMarker());
				strInfo.append(")");
				
				break;
			}
		}
		
		strInfo.append(",");
		strInfo.append("  ");
		strInfo.append(res.getString(R.string.device_channelcount));
		strInfo.append(":");
		strInfo.append(deviceInfo.getChannelCount() + deviceInfo.getIPChannelCount() + deviceInfo.getZeroChannelCount());
		
		tvDeviceInfo.setText(strInfo.toString());		
	}
}
