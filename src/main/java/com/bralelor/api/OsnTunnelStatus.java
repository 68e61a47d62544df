/*
 * Maps native integer tunnel states to constants by ordinal, 0 through 3; any other value, such as
 * 4 or -1, becomes OSN_NOT_INITIALIZED.
 */
package com.bralelor.api;

import android.util.Log;

public enum OsnTunnelStatus 
{
	OSN_P2P,
	OSN_RALAYED,
	OSN_DISCONNECTED,
	OSN_NOT_INITIALIZED;
	private static final String TAG = "OsnTunnelStatus";
	static OsnTunnelStatus fromInteger(int osnTunnelStatus)
	{
		OsnTunnelStatus ots = null;
		if (osnTunnelStatus >= 0 && osnTunnelStatus < values().length) ots = values()[osnTunnelStatus];
		else {
			Log.d(TAG, "Index out of bounds look into this.");
			ots = OSN_NOT_INITIALIZED;
		}
		
		return ots;
	}
}
