/*
 * Opens one live preview stream from a device through HCNetSDK and decodes it with the app's
 * shared PlayM4 Player onto a CustomSurfaceView. startPlay chooses a zero-channel, P2P-tunnel or
 * direct preview and stores the returned handle. The SDK then delivers data to mRealDataCallback,
 * which opens a player port when the system header arrives and feeds later packets into it.
 * mRealHandle and mPlayPort use -1 to mean not open, and methods such as openSound and
 * capturePictrue check them first. The action-finished flag lets callers wait until the header has
 * arrived or the start has failed.
 */
package com.bradalor.nethdstratus.realplay;

import android.util.Log;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_CLIENTINFO;
import com.hikvision.netsdk.NET_DVR_PREVIEWINFO;
import com.hikvision.netsdk.RealPlayCallBack;
import com.bradalor.nethdstratus.component.CustomSurfaceView;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bralelor.api.OsnStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.MediaPlayer.PlayM4.Player;

/**
 * Description:实时预览管理类(一次实例化不切换端口的情况下只能开启一个)
 *
 */
public class RealPlay {

    public static final String TAG = "RealPlay";
    /**
     * 2 MiB (2,097,152 bytes), passed to openStream as the player's stream buffer size.
     */
    private static final int PLAYBUF_SIZE = 2 * 1024 * 1024;

    /** 设备信息对象 */
    private DeviceInfo mDeviceInfo = null;
    /** return by NET_DVR_RealPlay */
    private int mRealHandle = -1;
    /** 播放得到的播放通道 */
    private int mPlayPort = -1;
    /** 播放对象实例 */
    private Player mPlaySDK = null;
    /** 播放view */
    private CustomSurfaceView mSurfaceView = null;
    /** 预览动作是否结束 */
    private volatile boolean mIsRealPlayActionFinish = false;
    /** 数据类型 */
    public int dataType = 0;
    /** 播放监听 */
    private OnOpenPlaySuccListener mListener;
    /** RTSP端口 */
    private int mRtspPort = 0;

    /** 回调 */
    private RealPlayCallBack mRealDataCallback = new RealPlayCallBack() {
        @Override
        public void fRealDataCallBack(int iRealHandle, int iDataType,
                byte[] pDataBuffer, int iDataSize) {
            dataType = iDataType;
            // A system header starts decoding afresh: any open port is closed first, then a new
            // one is opened from the header. The finished flag is set whether or not the player
            // opened, so waiters are released on failure too.
            if (HCNetSDK.NET_DVR_SYSHEAD == iDataType) {
                if (mPlayPort != -1) {
                    closePlayer();
                }
                boolean succ = openPlayer(pDataBuffer, iDataSize);
                if (succ && mListener != null) {
                    mListener.onOpenPlaySucc();
                }

                setRealPlayActionFinish(true);

            } else {
                // Packets that arrive before a header has opened a port are dropped.
                if (mPlayPort != -1) {
                    mPlaySDK.inputData(mPlayPort, pDataBuffer, iDataSize);
                }
            }
        }
    };

    /**
     * 开启实时预览
     * 
     * @param userID
     *            登陆id
     * @param channelType
     * @param chanNo
     *            通道
     * @param streamType
     *            码流
     * @param customSurfaceView
     * @return
     */
    public boolean startPlay(int userID, int channelType, int chanNo,
            int streamType, CustomSurfaceView customSurfaceView, DeviceInfo device) {
        mDeviceInfo = device;
        // Cleared first so the start shows as in progress. Every early-return path below sets it
        // back to true.
        setRealPlayActionFinish(false);
        // 已经开启预览
        if (mRealHandle != -1) {
            setRealPlayActionFinish(true);
            return false;
        }

        mSurfaceView = customSurfaceView;

        mPlaySDK = GlobalAppManager.getInstance().getPlaySDKInstance();

        // 3 表示零通道
        if (3 != channelType) {
            OsnStatus lastActionstatus = null;
            int localPort = 0;
            if (mDeviceInfo.getRegMode() == 3) { // p2p模式
                lastActionstatus = mDeviceInfo.createTunnel();
                // Tunnel creation counts as success only for OSN_OK, OSN_OK_P2P and
                // OSN_OK_RALAYED; any other status ends the start with false.
                if (OsnStatus.OSN_OK != lastActionstatus
                        && OsnStatus.OSN_OK_P2P != lastActionstatus
                        && OsnStatus.OSN_OK_RALAYED != lastActionstatus) {
                    Log.i(TAG, "Login failed.");
                    setRealPlayActionFinish(true);
                    return false;
                }
                localPort = mDeviceInfo.getOsnTunnelInfoPlay().getlocalPort();
                Log.i(TAG, "localPort: " + localPort);
                Log.i(TAG, "lastActionstatus: " + lastActionstatus.name());
                /** 连接成功，识别使用P2P穿透还是中转服务器穿透 */
                if (lastActionstatus == OsnStatus.OSN_OK_RALAYED) {
                    mDeviceInfo
                            .setDeviceIDConnetionMode(1);
                } else if (lastActionstatus == OsnStatus.OSN_OK_P2P) {
                    mDeviceInfo
                            .setDeviceIDConnetionMode(2);
                }
                NET_DVR_PREVIEWINFO previewInfo = new NET_DVR_PREVIEWINFO();
                previewInfo.lChannel = chanNo;
                previewInfo.dwStreamType = streamType;
                previewInfo.bBlocked = 1;
                // The preview uses the tunnel's local port. The short cast keeps the low 16 bits,
                // so for example 40000 is stored as -25536 with the same bit pattern.
                previewInfo.wRTSPPort = (short) localPort;
                mRealHandle = HCNetSDK.getInstance().NET_DVR_RealPlay_V40(
                        userID, previewInfo, mRealDataCallback);
            } else { // 非P2P模式
                NET_DVR_CLIENTINFO ClientInfo = new NET_DVR_CLIENTINFO();
                ClientInfo.lChannel = chanNo;// 通道号
                // streamType 0 gives link mode 0; any other stream type sets 0x80000000.
                ClientInfo.lLinkMode = streamType == 0 ? 0 : 0x80000000;
                ClientInfo.sMultiCastIP = null;
                mRealHandle = HCNetSDK.getInstance().NET_DVR_RealPlay_V30(
                        userID, ClientInfo, mRealDataCallback, true);
            }
        } else {
            NET_DVR_CLIENTINFO ClientInfo = new NET_DVR_CLIENTINFO();
            // Zero-channel preview always asks for channel 1 with link mode 0, ignoring chanNo and
            // streamType.
            ClientInfo.lChannel = 1;
            ClientInfo.lLinkMode = 0;
            ClientInfo.sMultiCastIP = null;
            mRealHandle = HCNetSDK.getInstance().NET_DVR_ZeroStartPlay(userID, ClientInfo,
                    mRealDataCallback,
                    true);// 海康SDK 使用此接口代替NET_DVR_RealPlay接口
        }
        // On success the finished flag stays false until the callback sees the system header.
        if (-1 == mRealHandle) {
            setRealPlayActionFinish(true);
            return false;
        }
        return true;
    }

    /**
     * 停止预览
     */
    public void stopPlay() {
        if (mRealHandle != -1) {
            // The network side (tunnel and preview handle) is released first, then the decoder
            // port.
            mDeviceInfo.destroyTunnel();
            HCNetSDK.getInstance().NET_DVR_StopRealPlay(mRealHandle);
            mRealHandle = -1;
        }
        if (mPlayPort != -1) {
            closePlayer();
        }
    }

    /**
     * 初始化打开音频
     * 
     * @return
     */
    public boolean openSound() {
        if (-1 == mPlayPort) {
            return false;
        }
        // Works only after a header has opened a player port.
        return mPlaySDK.playSound(mPlayPort);
    }

    /**
     * 初始化停止音频
     */
    public void stopSound() {
        if (-1 == mPlayPort) {
            return;
        }
        // stopSound takes no port, unlike playSound.
        mPlaySDK.stopSound();
    }

    /**
     * 启动抓拍
     * 
     * @return
     */
    public boolean capturePictrue(File file) {
        if (-1 == mPlayPort) {
            return false;
        }

        Player.MPInteger width = new Player.MPInteger();
        Player.MPInteger height = new Player.MPInteger();
        mPlaySDK.getPictureSize(mPlayPort, width, height);
        // The buffer is width × height × 5 bytes; for example, 1920 × 1080 gives 10,368,000 bytes.
        // getJPEG writes the real JPEG length into picSizeTemp.
        int picSize = width.value * height.value * 5;

        byte[] picBuf = null;

        try {
            picBuf = new byte[picSize];
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return false;
        }
        
        Player.MPInteger picSizeTemp = new Player.MPInteger();
        
        if (!mPlaySDK.getJPEG(mPlayPort, picBuf, picSize, picSizeTemp)) {
            return false;
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // 写入图片数据
            out.write(picBuf,0,picSizeTemp.value);
            out.flush();
            return true;

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }catch (IOException e2) {
            e2.printStackTrace();
        }

        return false;
    }

    /**
     * 启动录像(未完成)
     * 
     * @param filePath
     *            文件保存路径
     * @return
     */
    public boolean startSave(String filePath) {
        return true;
    }

    /**
     * 停止录像(未完成)
     */
    public void stopSave() {
    }

    /**
     * 启动播放
     * 
     * @param mediaHeader
     * @param size
     * @return
     */
    private boolean openPlayer(byte[] mediaHeader, int size) {
        // Returns false if a port is already open; the callback closes any open port before
        // calling this.
        if (mPlayPort == -1) {
            // 取消正在播放状态
            mSurfaceView.setIsPlaying(false);
            // 获得播放通道
            mPlayPort = mPlaySDK.getPort();
            // surfaceview设置播放通道
            mSurfaceView.setPort(mPlayPort);
            if (-1 == mPlayPort) {
                return false;
            }
            // Each failure undoes the steps done so far. A failed openStream only frees the port;
            // a failed play also closes the stream. Both reset the view's port to -1.
            if (!mPlaySDK.openStream(mPlayPort, mediaHeader, size,
                    PLAYBUF_SIZE)) {
                mPlaySDK.freePort(mPlayPort);
                mPlayPort = -1;
                mSurfaceView.setPort(mPlayPort);
                return false;
            }
            if (!mPlaySDK.play(mPlayPort, mSurfaceView.getHolder())) {
                mPlaySDK.closeStream(mPlayPort);
                mPlaySDK.freePort(mPlayPort);
                mPlayPort = -1;
                mSurfaceView.setPort(mPlayPort);
                return false;
            }

            mSurfaceView.setIsPlaying(true);
            return true;
        }

        return false;
    }

    /**
     * 停止播放
     */
    private void closePlayer() {
        if (mPlayPort != -1) {
            // Teardown runs in the reverse order of openPlayer: stop, close the stream, free the
            // port.
            mPlaySDK.stop(mPlayPort);
            mPlaySDK.closeStream(mPlayPort);
            mPlaySDK.freePort(mPlayPort);
            mPlayPort = -1;
            mSurfaceView.setPort(mPlayPort);
        }
        // 取消播放状态
        mSurfaceView.setIsPlaying(false);
    }

    /**
     * 判断是否正在播放
     * 
     * @return
     */
    public boolean isPlaying() {
        // True as soon as the SDK returns a handle, before any frame has been decoded.
        return mRealHandle >= 0;
    }

    /**
     * 获取播放通道
     * 
     * @return
     */
    public int getPort() {
        return mPlayPort;
    }

    /**
     * 带速度云台控制
     * 
     * @param iPTZCommand
     *            控制命令
     * @param iStop
     *            停止/启动
     * @param iSpeed
     *            速度
     * @return
     */
    public boolean PTZControl(int iPTZCommand, int iStop, int iSpeed) {
        // Rejects commands when no preview handle is open.
        if (mRealHandle < 0) {
            return false;
        }
        return HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(
                mRealHandle, iPTZCommand, iStop, iSpeed);
    }

    /**
     * 预制点设置和调用
     * 
     * @param iPTZCommand
     *            控制命令
     * @param iPresetIndex
     *            预置点
     * @return
     */
    public boolean PTZSetPreset(int iPTZCommand, int iPresetIndex) {
        return HCNetSDK.getInstance().NET_DVR_PTZPreset(mRealHandle,
                iPTZCommand, iPresetIndex);
    }

    /**
     * 预览动作是否结束
     * 
     * @return
     */
    public boolean isRealPlayActionFinish() {
        return mIsRealPlayActionFinish;
    }

    /**
     * 设置预览动作是否结束
     * 
     * @param isFinish
     */
    public void setRealPlayActionFinish(boolean isFinish) {
        this.mIsRealPlayActionFinish = isFinish;
    }

    /**
     * 设置监听
     * 
     * @param listener
     */
    public void setOpenPlaySuccListener(OnOpenPlaySuccListener listener) {
        mListener = listener;
    }

    /**
     * 播放监听
     */
    public interface OnOpenPlaySuccListener {
        public void onOpenPlaySucc();
    }
}
