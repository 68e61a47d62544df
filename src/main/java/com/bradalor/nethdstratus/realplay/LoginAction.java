/*
 * Logs a device in on a background thread for one playback window. Then, on the UI thread, it
 * resets that window and either starts live play for the matching channel or shows the device's
 * error next to a refresh icon. deviceLogin hides the icon and starts the task. stopPlaying sets a
 * flag that stops a login still in flight from starting playback when it completes.
 */
package com.bradalor.nethdstratus.realplay;

import android.os.AsyncTask;
import android.view.View;

import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo.DEVICE_STATUS_ENUM;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;

public class LoginAction extends BaseAction{

    public static final String TAG = "LoginAction";

    /**
     * Set by stopPlaying and read in onPostExecute, so a stop requested during login suppresses
     * the live start.
     */
    private boolean mIsFinishStart = false;

    public LoginAction(PlayControl playControl, WindowStruct windowStruct, DeviceInfo deviceInfo,ChannelInfo channelInfo){
        super(playControl, windowStruct,deviceInfo,channelInfo);

    }
    
    @Override
    public void deviceLogin(){
         
        //隐藏刷新按钮
        mWindowStruct.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.GONE);

        // The login call runs off the UI thread; its status is returned and applied in
        // onPostExecute.
        new LoginAsyncTask().execute(null, null, null);
       
    }
    

    @Override
    public void startPlaying() {
        
    }

    @Override
    public void stopPlaying() {

        // Marks the start as finished so a pending login result does not begin playback.
        setFinishedStart(true);
    }
    
    public void setFinishedStart(boolean isFinishStart){
        
        mIsFinishStart = isFinishStart;
    }
    
    public boolean isFinishedStart(){
        return mIsFinishStart;
    }

    
    private class LoginAsyncTask extends AsyncTask<Object, Object, Object>{

        @Override
        protected Object doInBackground(Object... arg0) {
            
            DEVICE_STATUS_ENUM loginRet = mDeviceInfo.login();
 
            if(DEVICE_STATUS_ENUM.SUCC == loginRet){
                //更新设备信息
                GlobalAppManager.getInstance().getDeviceManager().modifyDevice(mDeviceInfo);
                // The device record is saved and its channels rebuilt before the lookup in
                // onPostExecute searches them.
                GlobalAppManager.getInstance().getDeviceManager().reCreateDeviceChannels(mDeviceInfo);
            }
        
            // Refreshed whatever the login status was.
            mDeviceInfo.refreshLastActionTime();
            
            return loginRet;
        }
        
        @Override
        protected void onPostExecute(Object result){
            mWindowStruct.getLiveActionVector().clear();
            //隐藏滚动条
            mWindowStruct.getPlayViewItemContainer().getProgressBar().setVisibility(View.INVISIBLE);
            //需要重新加载后来改变窗口状态
            mWindowStruct.setWindowStatus(WindowStruct.WindowStatusEnum.IDLE);
            mWindowStruct.getPlayViewItemContainer().getWindowInfoText().setText(" ");

            DEVICE_STATUS_ENUM loginRet = (DEVICE_STATUS_ENUM)result;
            // Any status other than FAIL, not only SUCC, goes on to the channel lookup, though
            // only SUCC updated the device record.
            if(DEVICE_STATUS_ENUM.FAIL != loginRet){
                ChannelInfo channelInfo = null;
                for(ChannelInfo channelInfoTmp : mDeviceInfo.getChannelList()){
                    // Channels are matched by device ID, channel type and channel number, not by
                    // object identity.
                    if(mChannelInfo.getDeviceID() == channelInfoTmp.getDeviceID()
                            && mChannelInfo.getChannelType() == channelInfoTmp.getChannelType()
                            && mChannelInfo.getChannelNo() == channelInfoTmp.getChannelNo()){
                        channelInfo = channelInfoTmp;
                        break;
                    }
                }
                //开启实时视频
                if(null != channelInfo && !isFinishedStart()){
                    mPlayControl.startLivePlay(mWindowStruct, mDeviceInfo, channelInfo);
                }
            }else{
                String errorString = GlobalApplication.getInstance().getInfoManager().
                        getErrorStringByID(mDeviceInfo.getLastErrorCode());

               mWindowStruct.getPlayViewItemContainer().getWindowInfoText().setText(mDeviceInfo.getName()+
                        "-" + mChannelInfo.getName() +"" + " [" + errorString + "]");
                // The refresh icon is shown only on failure, letting the user retry.
                mWindowStruct.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.VISIBLE);
                
            }

        }
    }
    
}
