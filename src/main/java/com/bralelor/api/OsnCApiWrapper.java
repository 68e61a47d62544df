/*
 * Binds static native calls for the tunnel core; the static block loads P2PClient, then
 * OsnClientJNI, on first use of the class, and a failed load stops the class from initialising.
 */
package com.bralelor.api;

import android.util.Log;

public class OsnCApiWrapper
{
	public static final String TAG = "OSNCApiWrapper";

	static 
	{
		Log.i(TAG, "Loading native libraries OsnClientJNI and P2PClient ...");
		System.loadLibrary("P2PClient");
		System.loadLibrary("OsnClientJNI");
		Log.i(TAG, "Load native libraries OsnClientJNI and OsnClient completed!");
	}

	public static native String getAPIVersion();
	
	public static native int startup(String homeFolder);

	public static native int shutdown();

	public static native int createTunnel(String deviceId, int servicePort, int localPort, OsnTunnelInfo oti);

	public static native int destroyTunnel(OsnTunnelInfo oti);

}
