// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one. Every call is answered
// by the simulated recorders in SimulatedRecorder (configured from stubs/recorder.properties).
package com.hikvision.netsdk;

/**
 * Error codes (NET_DVR_GetLastError, per thread; all below 8000, clear of the app's own codes):
 * <pre>
 *  1 NET_DVR_PASSWORD_ERROR           wrong user name or password        (sdk_password_error)
 *  2 NET_DVR_NOENOUGHPRI              not enough permission               (sdk_not_enough_permission)
 *  4 NET_DVR_CHANNEL_ERROR            no such channel                     (sdk_channo_err)
 *  5 NET_DVR_OVER_MAXLINK             too many streams on the recorder    (sdk_overmaxlink_err)
 *  7 NET_DVR_NETWORK_FAIL_CONNECT     no recorder at that address/port    (sdk_netconnectfail_err)
 *  8 NET_DVR_NETWORK_SEND_ERROR       sending to the recorder failed      (sdk_netsenderr_err)
 *  9 NET_DVR_NETWORK_RECV_ERROR       receiving from the recorder failed  (sdk_netrecerr_err)
 * 10 NET_DVR_NETWORK_RECV_TIMEOUT     receive timed out                   (sdk_netrectimeout_err)
 * 11 NET_DVR_NETWORK_ERRORDATA        malformed data received             (sdk_netdataerr_err)
 * 13 NET_DVR_OPERNOPERMIT             operation not permitted             (sdk_opernopermit_err)
 * 14 NET_DVR_COMMANDTIMEOUT           recorder command timed out          (sdk_dvr_command_timeout)
 * 17 NET_DVR_PARAMETER_ERROR          invalid parameter or handle         (sdk_paraminvilid_err)
 * 23 NET_DVR_NOSUPPORT                not supported by the recorder       (sdk_dvrnosupport_err)
 * 28 NET_DVR_DVRNORESOURCE            recorder has no resource left       (sdk_dvr_no_resource)
 * 31 NET_DVR_DVRVOICEOPENED           two-way audio already in use        (sdk_two_way_audio_occupied)
 * 33 NET_DVR_NOSPECFILE               no recording in the asked range
 * 43 NET_DVR_NOENOUGH_BUF             output buffer too small
 * 44 NET_DVR_CREATESOCKET_ERROR       socket creation failed              (sdk_createsockterr_err)
 * 47 NET_DVR_USERNOTEXIST             user id not logged in / invalid
 * 150 NET_DVR_DDNS_DEVOFFLINE         DDNS: device not online             (sdk_ddns_device_offline)
 * 151 NET_DVR_DDNS_INTER_ERROR        DDNS: server internal error         (sdk_ddns_inter_error)
 * 152 NET_DVR_DOMAIN_RESOLUTION_FAILED DDNS: server address not resolved  (sdk_domain_resolution_failed)
 * </pre>
 */
public class HCNetSDK {
    public static final int NET_DVR_NOERROR = 0;
    public static final int NET_DVR_PASSWORD_ERROR = 1;
    public static final int NET_DVR_NOENOUGHPRI = 2;
    public static final int NET_DVR_CHANNEL_ERROR = 4;
    public static final int NET_DVR_OVER_MAXLINK = 5;
    public static final int NET_DVR_NETWORK_FAIL_CONNECT = 7;
    public static final int NET_DVR_NETWORK_SEND_ERROR = 8;
    public static final int NET_DVR_NETWORK_RECV_ERROR = 9;
    public static final int NET_DVR_NETWORK_RECV_TIMEOUT = 10;
    public static final int NET_DVR_NETWORK_ERRORDATA = 11;
    public static final int NET_DVR_OPERNOPERMIT = 13;
    public static final int NET_DVR_COMMANDTIMEOUT = 14;
    public static final int NET_DVR_PARAMETER_ERROR = 17;
    public static final int NET_DVR_NOSUPPORT = 23;
    public static final int NET_DVR_DVRNORESOURCE = 28;
    public static final int NET_DVR_DVRVOICEOPENED = 31;
    public static final int NET_DVR_NOSPECFILE = 33;
    public static final int NET_DVR_NOENOUGH_BUF = 43;
    public static final int NET_DVR_CREATESOCKET_ERROR = 44;
    public static final int NET_DVR_USERNOTEXIST = 47;
    public static final int NET_DVR_DDNS_DEVOFFLINE = 150;
    public static final int NET_DVR_DDNS_INTER_ERROR = 151;
    public static final int NET_DVR_DOMAIN_RESOLUTION_FAILED = 152;

    /** Data types of stream callbacks: the header packet first, then stream data. */
    public static final int NET_DVR_SYSHEAD = 1;
    public static final int NET_DVR_STREAMDATA = 2;

    public static final int NET_DVR_GET_PICCFG_V30 = 1002;
    public static final int NET_DVR_GET_COMPRESSCFG_V30 = 1040;
    public static final int NET_DVR_SET_COMPRESSCFG_V30 = 1041;
    public static final int NET_DVR_GET_IPPARACFG_V40 = 1062;
    public static final int NET_DVR_GET_ZEROCHANCFG = 1102;
    public static final int DEVICE_ENCODE_ALL_ABILITY_V20 = 0x008;

    public static final int NET_DVR_FILE_SUCCESS = 1000;
    public static final int NET_DVR_FILE_NOFIND = 1001;
    public static final int NET_DVR_ISFINDING = 1002;
    public static final int NET_DVR_NOMOREFILE = 1003;
    public static final int NET_DVR_FILE_EXCEPTION = 1004;

    public static final int NET_DVR_PLAYSTART = 1;
    public static final int NET_DVR_PLAYPAUSE = 3;
    public static final int NET_DVR_PLAYRESTART = 4;
    public static final int NET_DVR_PLAYGETPOS = 13;

    public static final int EXCEPTION_PLAYBACK = 0x8010;

    public static final int SET_PRESET = 8;
    public static final int ZOOM_IN = 11;
    public static final int ZOOM_OUT = 12;
    public static final int FOCUS_NEAR = 13;
    public static final int FOCUS_FAR = 14;
    public static final int IRIS_OPEN = 15;
    public static final int IRIS_CLOSE = 16;
    public static final int TILT_UP = 21;
    public static final int TILT_DOWN = 22;
    public static final int PAN_LEFT = 23;
    public static final int PAN_RIGHT = 24;
    public static final int UP_LEFT = 25;
    public static final int UP_RIGHT = 26;
    public static final int DOWN_LEFT = 27;
    public static final int DOWN_RIGHT = 28;
    public static final int PAN_AUTO = 29;
    public static final int GOTO_PRESET = 39;

    private static final HCNetSDK INSTANCE = new HCNetSDK();
    private static final ThreadLocal<Integer> sLastError = ThreadLocal.withInitial(() -> NET_DVR_NOERROR);

    private interface Op {
        int run();
    }

    private HCNetSDK() {
    }

    public static HCNetSDK getInstance() {
        return INSTANCE;
    }

    /** Runs op; a SimulatedRecorder.Failure becomes -1 and the thread's last error. */
    private static int call(Op op) {
        try {
            return op.run();
        } catch (SimulatedRecorder.Failure f) {
            sLastError.set(f.code);
            return -1;
        }
    }

    private static boolean ok(Runnable op) {
        return call(() -> {
            op.run();
            return 0;
        }) == 0;
    }

    public int NET_DVR_GetLastError() {
        return sLastError.get();
    }

    /**
     * Sets nothing up and reports success, whereas the real SDK initialises itself here; no call
     * in this stub checks for it.
     */
    public boolean NET_DVR_Init() {
        return true;
    }

    public boolean NET_DVR_Cleanup() {
        SimulatedRecorder.endAll();
        return true;
    }

    /**
     * Both paths are ignored.
     */
    public boolean NET_DVR_SetSimAbilityPath(String apkPath, String storagePath) {
        return true;
    }

    /**
     * The local settings are ignored.
     */
    public boolean NET_DVR_SetSDKLocalConfig(NET_DVR_SDKLOCAL_CFG cfg) {
        return true;
    }

    /**
     * The time is ignored, where the real SDK applies it as its connect timeout; a login succeeds
     * or fails as SimulatedRecorder decides.
     */
    public boolean NET_DVR_SetConnectTime(int ms) {
        return true;
    }

    /**
     * The time is ignored, where the real SDK applies it as its receive timeout.
     */
    public boolean NET_DVR_SetRecvTimeOut(int ms) {
        return true;
    }

    /**
     * No log is written, whatever the level or folder.
     */
    public boolean NET_DVR_SetLogToFile(int level, String dir, boolean autoDel) {
        return true;
    }

    public boolean NET_DVR_SetExceptionCallBack(ExceptionCallBack cb) {
        SimulatedRecorder.sExceptionCallBack = cb;
        return true;
    }

    public int NET_DVR_Login_V30(String ip, int port, String user, String password, NET_DVR_DEVICEINFO_V30 info) {
        return call(() -> SimulatedRecorder.login(ip, port, user, password, info));
    }

    public boolean NET_DVR_Logout_V30(int userId) {
        return ok(() -> SimulatedRecorder.logout(userId));
    }

    /** No DDNS server answers on this machine (the app offers no DDNS mode), so no device is found. */
    public boolean NET_DVR_GetDVRIPByResolveSvr_EX(String serverIp, short serverPort, String devName, short devNameLen,
            String serial, short serialLen, NET_DVR_RESOLVE_DEVICEINFO out) {
        sLastError.set(NET_DVR_DDNS_DEVOFFLINE);
        return false;
    }

    public boolean NET_DVR_GetDVRConfig(int userId, int command, int channel, NET_DVR_CONFIG out) {
        return ok(() -> SimulatedRecorder.session(userId).getConfig(command, channel, out));
    }

    public boolean NET_DVR_SetDVRConfig(int userId, int command, int channel, NET_DVR_CONFIG cfg) {
        return ok(() -> SimulatedRecorder.session(userId).setConfig(command, channel, cfg));
    }

    public boolean NET_DVR_GetDeviceAbility(int userId, int abilityType, byte[] inBuf, int inLength, byte[] outBuf,
            int outLength) {
        return ok(() -> SimulatedRecorder.session(userId).ability(abilityType, inBuf, inLength, outBuf, outLength));
    }

    public boolean NET_DVR_GetRtspConfig(int userId, INT_PTR port) {
        return ok(() -> port.iValue = SimulatedRecorder.session(userId).mRtspPort);
    }

    public boolean NET_DVR_GetSingleUserPWD(int userId, NET_DVR_SINGLE_USER_NAME name, NET_DVR_SINGLE_USER_PWD pwd) {
        return ok(() -> SimulatedRecorder.session(userId).userPassword(name, pwd, false));
    }

    public boolean NET_DVR_SetSingleUserPWD(int userId, NET_DVR_SINGLE_USER_NAME name, NET_DVR_SINGLE_USER_PWD pwd) {
        return ok(() -> SimulatedRecorder.session(userId).userPassword(name, pwd, true));
    }

    public int NET_DVR_RealPlay_V40(int userId, NET_DVR_PREVIEWINFO info, RealPlayCallBack cb) {
        return call(() -> SimulatedRecorder.startLive(userId, info.lChannel, info.dwStreamType == 1,
                info.wRTSPPort & 0xFFFF, cb));
    }

    /**
     * The blocked flag is ignored, unlike the real SDK; the stream type comes from the top bit of
     * lLinkMode, and no RTSP port is given (-1).
     */
    public int NET_DVR_RealPlay_V30(int userId, NET_DVR_CLIENTINFO info, RealPlayCallBack cb, boolean blocked) {
        return call(() -> SimulatedRecorder.startLive(userId, info.lChannel, (info.lLinkMode & 0x80000000) != 0,
                -1, cb));
    }

    /**
     * The blocked flag is ignored here as well.
     */
    public int NET_DVR_ZeroStartPlay(int userId, NET_DVR_CLIENTINFO info, RealPlayCallBack cb, boolean blocked) {
        return call(() -> SimulatedRecorder.startZero(userId, info.lChannel, cb));
    }

    public boolean NET_DVR_StopRealPlay(int realHandle) {
        return ok(() -> SimulatedRecorder.stop(realHandle, SimulatedRecorder.LIVE));
    }

    public boolean NET_DVR_PTZControlWithSpeed(int realHandle, int command, int stop, int speed) {
        return ok(() -> SimulatedRecorder.ptz(realHandle, command, stop, speed));
    }

    public boolean NET_DVR_PTZPreset(int realHandle, int command, int presetIndex) {
        return ok(() -> SimulatedRecorder.preset(realHandle, command, presetIndex));
    }

    public int NET_DVR_FindFile_V30(int userId, NET_DVR_FILECOND cond) {
        return call(() -> SimulatedRecorder.findFile(userId, cond));
    }

    /** FILE_SUCCESS (out filled), ISFINDING, NOMOREFILE, FILE_NOFIND, or FILE_EXCEPTION with the last error set. */
    public int NET_DVR_FindNextFile_V30(int findHandle, NET_DVR_FINDDATA_V30 out) {
        int status = call(() -> SimulatedRecorder.findNext(findHandle, out));
        return status == -1 ? NET_DVR_FILE_EXCEPTION : status;
    }

    public boolean NET_DVR_FindClose_V30(int findHandle) {
        return ok(() -> SimulatedRecorder.findClose(findHandle));
    }

    public int NET_DVR_PlayBackByTime(int userId, int channel, NET_DVR_TIME start, NET_DVR_TIME stop) {
        return call(() -> SimulatedRecorder.startPlayback(userId, channel, start, stop));
    }

    public boolean NET_DVR_SetPlayDataCallBack(int playHandle, PlaybackCallBack cb) {
        return ok(() -> SimulatedRecorder.stream(playHandle, SimulatedRecorder.PLAYBACK).mCallBack = cb);
    }

    /**
     * inValue is ignored, where the real SDK reads it for commands that take an argument.
     */
    public boolean NET_DVR_PlayBackControl(int playHandle, int command, int inValue, INT_PTR outValue) {
        return ok(() -> SimulatedRecorder.playbackControl(playHandle, command, outValue));
    }

    public boolean NET_DVR_GetPlayBackOsdTime(int playHandle, NET_DVR_TIME osd) {
        return ok(() -> SimulatedRecorder.osdTime(playHandle, osd));
    }

    public boolean NET_DVR_StopPlayBack(int playHandle) {
        return ok(() -> SimulatedRecorder.stop(playHandle, SimulatedRecorder.PLAYBACK));
    }

    public int NET_DVR_StartVoiceCom_MR_V30(int userId, int voiceChan, VoiceDataCallBack cb) {
        return call(() -> SimulatedRecorder.startTalk(userId, voiceChan, cb));
    }

    public boolean NET_DVR_VoiceComSendData(int voiceHandle, byte[] buf, int size) {
        return ok(() -> SimulatedRecorder.talkData(voiceHandle, buf, size));
    }

    public boolean NET_DVR_StopVoiceCom(int voiceHandle) {
        return ok(() -> SimulatedRecorder.stop(voiceHandle, SimulatedRecorder.TALK));
    }

    public boolean NET_DVR_GetAlarmOut_V30(int userId, NET_DVR_ALARMOUTSTATUS_V30 out) {
        return ok(() -> SimulatedRecorder.session(userId).alarmOut(-1, 0, out));
    }

    public boolean NET_DVR_SetAlarmOut(int userId, int index, int status) {
        return ok(() -> SimulatedRecorder.session(userId).alarmOut(index, status, null));
    }
}
