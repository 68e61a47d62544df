/*
 * Maps an integer error code to a localized message. Each instance loads the ERRORS pairs into a
 * SparseIntArray. getErrorStringByID looks a code up and otherwise formats error_code with the
 * number.
 */
package com.bradalor.nethdstratus.info;

import android.content.Context;
import android.util.SparseIntArray;

import com.hikvision.netsdk.HCNetSDK;
import com.bradalor.nethdstratus.R;

/**
 * Error code to text: the SDK's codes, the app's own codes (8000 and up), anything else as
 * "error code N".
 */
public class InfoManager
{
    /**
     * Each row is {error code, string resource}. Several codes can share one text: 8000, 8002 and
     * 8004 all show play_live_fail.
     */
    private static final int[][] ERRORS = {
        { HCNetSDK.NET_DVR_PASSWORD_ERROR, R.string.sdk_password_error },
        { HCNetSDK.NET_DVR_NOENOUGHPRI, R.string.sdk_not_enough_permission },
        { HCNetSDK.NET_DVR_CHANNEL_ERROR, R.string.sdk_channo_err },
        { HCNetSDK.NET_DVR_OVER_MAXLINK, R.string.sdk_overmaxlink_err },
        { HCNetSDK.NET_DVR_NETWORK_FAIL_CONNECT, R.string.sdk_netconnectfail_err },
        { HCNetSDK.NET_DVR_NETWORK_SEND_ERROR, R.string.sdk_netsenderr_err },
        { HCNetSDK.NET_DVR_NETWORK_RECV_ERROR, R.string.sdk_netrecerr_err },
        { HCNetSDK.NET_DVR_NETWORK_RECV_TIMEOUT, R.string.sdk_netrectimeout_err },
        { HCNetSDK.NET_DVR_NETWORK_ERRORDATA, R.string.sdk_netdataerr_err },
        { HCNetSDK.NET_DVR_OPERNOPERMIT, R.string.sdk_opernopermit_err },
        { HCNetSDK.NET_DVR_COMMANDTIMEOUT, R.string.sdk_dvr_command_timeout },
        { HCNetSDK.NET_DVR_PARAMETER_ERROR, R.string.sdk_paraminvilid_err },
        { HCNetSDK.NET_DVR_NOSUPPORT, R.string.sdk_dvrnosupport_err },
        { HCNetSDK.NET_DVR_DVRNORESOURCE, R.string.sdk_dvr_no_resource },
        { HCNetSDK.NET_DVR_DVRVOICEOPENED, R.string.sdk_two_way_audio_occupied },
        { HCNetSDK.NET_DVR_CREATESOCKET_ERROR, R.string.sdk_createsockterr_err },
        { HCNetSDK.NET_DVR_DDNS_DEVOFFLINE, R.string.sdk_ddns_device_offline },
        { HCNetSDK.NET_DVR_DDNS_INTER_ERROR, R.string.sdk_ddns_inter_error },
        { HCNetSDK.NET_DVR_DOMAIN_RESOLUTION_FAILED, R.string.sdk_domain_resolution_failed },
        { 8000, R.string.play_live_fail },
        { 8002, R.string.play_live_fail },
        { 8004, R.string.play_live_fail },
        { 8030, R.string.device_name_null },
        { 8031, R.string.device_name_already_exist },
        { 8032, R.string.device_address_null },
        { 8033, R.string.server_address_null },
        { 8034, R.string.device_alias_null },
        { 8035, R.string.device_mark_null },
        { 8036, R.string.device_port_null },
        { 8037, R.string.device_username_null },
        { 8038, R.string.device_password_null },
        { 8039, R.string.port_value_range },
        { 8040, R.string.device_already_exist },
        { 8041, R.string.device_max_count },
        { 8043, R.string.create_tunnel_failed },
    };

    /**
     * Kept for getString.
     */
    private final Context mContext;
    /**
     * Keyed by int without boxing; get returns 0 for a code that is not present.
     */
    private final SparseIntArray mTable = new SparseIntArray();

    public InfoManager(Context context)
    {
        mContext = context;
        for (int[] error : ERRORS)
        {
            // put replaces, so if a code appeared twice the later row would win.
            mTable.put(error[0], error[1]);
        }
    }

    public String getErrorStringByID(int id)
    {
        // Resource IDs are never 0, so 0 means not found. For example, 8031 gives
        // device_name_already_exist, while 8001 has no row and gives error_code formatted with
        // 8001.
        int resId = mTable.get(id);
        return (resId != 0) ? mContext.getString(resId) : mContext.getString(R.string.error_code, id);
    }
}
