/*
 * Asks the market service for one package by name and passes its version code, version string and
 * recent changes to a callback. startQueryVersionInfo stores the callback and calls queryPackage,
 * which logs in, sets the Android ID, sends the request and handles the reply in an inner
 * callback. mIsQuerying blocks overlapping starts. The reply handler and cancelQueryVersionInfo
 * lock the same object, so a cancel happens either wholly before or wholly after delivery.
 */
package com.bradalor.nethdstratus.sysconfig;

import android.util.Log;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;

public class VersionQuerySession {
    private String mAndroidID = null;
    private String mPackageName = null;
    
    private QueryVersionCallback mCallback = null;
    
    private boolean mIsQuerying = false;
    
    private static final String TAG = "VersionQuerySession";

    public static final int QUERY_SUCCEED = 0;
    public static final int QUERY_FAILED = -1;

    public VersionQuerySession(String androidid, String packageName){
        mAndroidID = androidid;
        mPackageName = packageName;
    }
    
    /**
     * @param callback, callback to inform of the result
     * @return true if the query was started or is already running, false otherwise
     */
    boolean startQueryVersionInfo(QueryVersionCallback callback){
        boolean ret = true;
        if (callback == null) {
            return false;
        }

        // A second call while a query runs reports success but keeps the earlier callback, so the
        // new one is not called for that reply.
        if (mIsQuerying) {
            return true;
        }

        mCallback = callback;
        ret = queryPackage();

        return ret;
    }
    
    synchronized void cancelQueryVersionInfo(){
            // Clearing the callback under the lock means a reply that arrives later is dropped
            // without notifying anyone.
            mCallback = null;
            mIsQuerying = false;
    }
    
    private boolean queryPackage(){
        boolean ret = true;
        MarketSession session = new MarketSession();
        try {
            session.login("MARKET_ACCOUNT_PLACEHOLDER", "MARKET_PASSWORD_PLACEHOLDER");
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            return false;
        }

        // The Android ID is checked after a successful login; a null or empty value stops the
        // query before any request is built.
        if (mAndroidID == null || mAndroidID.equals("")) {
            return false;
        }
        
        try{
        session.getContext().setAndroidId(mAndroidID);
        // For example, a package name of com.example.app gives the query pname:com.example.app.
        // Extended info is requested because the recent changes come only from it.
        String query = "pname:" + mPackageName;
        Market.AppsRequest appsRequest = Market.AppsRequest.newBuilder().setQuery(query)
                .setStartIndex(0).setEntriesCount(10)
                .setWithExtendedInfo(true)
                .build();
      
        // The flag is raised before sending, so a reply handled during flush finds it already set
        // and can clear it.
        mIsQuerying = true;

        session.append(appsRequest, new MarketSession.Callback<Market.AppsResponse>() {
            @Override
            public void onResult(Market.ResponseContext context,
                    Market.AppsResponse response) {
                synchronized(VersionQuerySession.this){
                int appcount = response.getAppCount();
                // An empty result reports QUERY_FAILED with no version info; otherwise only the
                // first returned app is used.
                if (appcount == 0) {
                    if (mCallback != null) {
                        mCallback.onQueryVersionResult(QUERY_FAILED, null);
                    }
                } else {
                    Market.App app = response.getApp(0);
                    AppVersionInfo versionInfo = new AppVersionInfo();
                    versionInfo.setVersionCode(app.getVersionCode());
                    versionInfo.setVersion(app.getVersion());

                    if (app.hasExtendedInfo()) {
                        versionInfo.setRecentChanges(app.getExtendedInfo()
                                .getRecentChanges());
                    }

                    if(mCallback != null){
                        mCallback.onQueryVersionResult(QUERY_SUCCEED, versionInfo);
                    }
                }

                // The flag is cleared after either outcome, even when the callback was cancelled,
                // so a new query can start.
                mIsQuerying = false;
                }

            }
        });

        session.flush();
        }catch(Exception e){
            // Any failure while building or sending resets the flag so later starts are not
            // blocked.
            mIsQuerying = false;
            ret = false;
        }
        
        return ret;
    }
    
    
    
    //callback
    public interface QueryVersionCallback {
        public void onQueryVersionResult(int result, AppVersionInfo versionInfo);
    }

}
