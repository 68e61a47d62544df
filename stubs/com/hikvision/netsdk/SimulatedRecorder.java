// Stand-in for the outside recorder SDK (not the real one): the simulated recorders on this machine that answer
// the HCNetSDK stand-in. Read at first use from stubs/recorder.properties (relative to the working directory);
// see that file for the keys.
package com.hikvision.netsdk;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SimulatedRecorder {
    static final int LIVE = 0, PLAYBACK = 1, TALK = 2;
    /** Stream header (SYSHEAD) layout: "SIMH", picture width and height as big-endian u16, zero padding. */
    private static final int HEADER_SIZE = 40;
    private static final long TICK_MS = 40;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern CHANNEL_NUMBER = Pattern.compile("<ChannelNumber>\\s*(\\d+)\\s*</ChannelNumber>");
    private static final Map<Integer, String> PTZ_NAMES = Map.ofEntries(Map.entry(HCNetSDK.ZOOM_IN, "ZOOM_IN"),
            Map.entry(HCNetSDK.ZOOM_OUT, "ZOOM_OUT"), Map.entry(HCNetSDK.FOCUS_NEAR, "FOCUS_NEAR"),
            Map.entry(HCNetSDK.FOCUS_FAR, "FOCUS_FAR"), Map.entry(HCNetSDK.IRIS_OPEN, "IRIS_OPEN"),
            Map.entry(HCNetSDK.IRIS_CLOSE, "IRIS_CLOSE"), Map.entry(HCNetSDK.TILT_UP, "TILT_UP"),
            Map.entry(HCNetSDK.TILT_DOWN, "TILT_DOWN"), Map.entry(HCNetSDK.PAN_LEFT, "PAN_LEFT"),
            Map.entry(HCNetSDK.PAN_RIGHT, "PAN_RIGHT"), Map.entry(HCNetSDK.UP_LEFT, "UP_LEFT"),
            Map.entry(HCNetSDK.UP_RIGHT, "UP_RIGHT"), Map.entry(HCNetSDK.DOWN_LEFT, "DOWN_LEFT"),
            Map.entry(HCNetSDK.DOWN_RIGHT, "DOWN_RIGHT"), Map.entry(HCNetSDK.PAN_AUTO, "PAN_AUTO"),
            Map.entry(HCNetSDK.SET_PRESET, "SET_PRESET"), Map.entry(HCNetSDK.GOTO_PRESET, "GOTO_PRESET"));

    /** A failed call: HCNetSDK turns it into -1/false and the calling thread's last error. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code) {
            super("SDK error " + code, null, false, false);
            this.code = code;
        }
    }

    private static void failIf(boolean failed, int code) {
        if (failed) {
            throw new Failure(code);
        }
    }

    private static final Object LOCK = new Object();
    private static List<SimulatedRecorder> sRecorders;
    private static final Map<Integer, SimulatedRecorder> sSessions = new HashMap<>();
    private static final Map<Integer, Stream> sStreams = new HashMap<>();
    private static final Map<Integer, Search> sSearches = new HashMap<>();
    private static int sNextUser, sNextHandle;
    static volatile ExceptionCallBack sExceptionCallBack;

    private final Properties mProps;
    private final String mPrefix;
    private final String mAddress, mUser;
    private String mPassword;
    private final int mPort, mAnalogCount, mAnalogStart, mIpCount, mIpStart, mZeroCount;
    private final int mWidth, mHeight, mSpeed, mMaxLinks;
    final int mRtspPort;
    private final boolean mZeroEnabled, mTalk;
    private final boolean[] mAnalogEnabled, mIpEnabled;
    private final Set<Integer> mNoSub = new HashSet<>();
    private final byte[] mAlarmOut;
    private final Map<Integer, String> mResolutions, mFrameRates, mBitRates;
    private final Map<Integer, List<long[]>> mRecords = new HashMap<>();
    private final Map<Integer, int[][]> mCompression = new HashMap<>();
    private final List<String> mLog = new ArrayList<>();
    private long mVoiceBytes;

    private SimulatedRecorder(Properties p, String prefix) {
        mProps = p;
        mPrefix = prefix;
        mAddress = str("address", "127.0.0.1");
        mPort = num("port", 8000);
        mUser = str("user", "admin");
        mPassword = str("password", "12345");
        mAnalogCount = num("analog.count", 0);
        mAnalogStart = num("analog.start", 1);
        mAnalogEnabled = flags(str("analog.enabled", ""), mAnalogCount);
        mIpCount = num("ip.count", 0);
        mIpStart = num("ip.start", 33);
        mIpEnabled = flags(str("ip.enabled", ""), mIpCount);
        mZeroCount = num("zero.count", 0);
        mZeroEnabled = num("zero.enabled", 1) == 1;
        for (String s : list(str("nosub", ""))) {
            mNoSub.add(Integer.parseInt(s));
        }
        mAlarmOut = new byte[num("alarmout.count", 0)];
        String[] states = list(str("alarmout.states", ""));
        for (int i = 0; i < states.length && i < mAlarmOut.length; i++) {
            mAlarmOut[i] = (byte) Integer.parseInt(states[i]);
        }
        mRtspPort = num("rtsp.port", 554);
        String[] size = str("picture", "704x576").split("x");
        mWidth = Integer.parseInt(size[0].trim());
        mHeight = Integer.parseInt(size[1].trim());
        mTalk = num("talk", 1) == 1;
        mSpeed = num("playback.speed", 1);
        mMaxLinks = num("maxlinks", 16);
        mResolutions = choices(str("resolutions", "3:704*576,19:1280*720,27:1920*1080"));
        mFrameRates = choices(str("framerates", "0:Full,5:1,7:4,10:10,14:15"));
        mBitRates = choices(str("bitrates", "15:512K,19:1024K,23:2048K"));
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(prefix + "records.")) {
                List<long[]> segs = new ArrayList<>();
                for (String seg : list(p.getProperty(key))) {
                    String[] ends = seg.split("/");
                    segs.add(new long[] {parseTime(ends[0]), parseTime(ends[1])});
                }
                segs.sort((a, b) -> Long.compare(a[0], b[0]));
                mRecords.put(Integer.parseInt(key.substring((prefix + "records.").length())), segs);
            }
        }
    }

    private String str(String key, String def) {
        return mProps.getProperty(mPrefix + key, def).trim();
    }

    private int num(String key, int def) {
        return Integer.parseInt(str(key, String.valueOf(def)));
    }

    private static String[] list(String s) {
        return s.isBlank() ? new String[0] : s.trim().split("\\s*,\\s*");
    }

    private static boolean[] flags(String s, int count) {
        boolean[] on = new boolean[count];
        String[] v = list(s);
        for (int i = 0; i < count; i++) {
            on[i] = i >= v.length || !v[i].equals("0");
        }
        return on;
    }

    private static Map<Integer, String> choices(String s) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (String c : list(s)) {
            String[] kv = c.split(":", 2);
            m.put(Integer.parseInt(kv[0]), kv[1]);
        }
        return m;
    }

    private static long parseTime(String s) {
        return LocalDateTime.parse(s.trim(), TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static long ms(NET_DVR_TIME t) {
        try {
            return LocalDateTime.of(t.dwYear, t.dwMonth, t.dwDay, t.dwHour, t.dwMinute, t.dwSecond)
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeException e) {
            throw new Failure(HCNetSDK.NET_DVR_PARAMETER_ERROR);
        }
    }

    private static void fill(NET_DVR_TIME t, long ms) {
        LocalDateTime d = LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000), 0, ZoneOffset.UTC);
        t.dwYear = d.getYear();
        t.dwMonth = d.getMonthValue();
        t.dwDay = d.getDayOfMonth();
        t.dwHour = d.getHour();
        t.dwMinute = d.getMinute();
        t.dwSecond = d.getSecond();
    }

    private static String cstr(byte[] b) {
        int n = 0;
        while (b != null && n < b.length && b[n] != 0) {
            n++;
        }
        return b == null ? "" : new String(b, 0, n, StandardCharsets.UTF_8);
    }

    // ---- set-up for tests ----

    /** Ends every session and stream and replaces the recorders with those described by p. */
    public static void load(Properties p) {
        List<SimulatedRecorder> recs = new ArrayList<>();
        Set<Integer> numbers = new TreeSet<>();
        for (String key : p.stringPropertyNames()) {
            Matcher m = Pattern.compile("recorder\\.(\\d+)\\.port").matcher(key);
            if (m.matches()) {
                numbers.add(Integer.parseInt(m.group(1)));
            }
        }
        for (int n : numbers) {
            recs.add(new SimulatedRecorder(p, "recorder." + n + "."));
        }
        endAll();
        synchronized (LOCK) {
            sRecorders = recs;
        }
    }

    /** Ends every session and stream; the settings file is read again at next use (passwords, alarms reset). */
    public static void reset() {
        endAll();
        synchronized (LOCK) {
            sRecorders = null;
        }
    }

    private static List<SimulatedRecorder> recorders() {
        if (sRecorders == null) {
            Properties p = new Properties();
            String path = "stubs/recorder.properties";
            try (Reader in = new FileReader(path)) {
                p.load(in);
            } catch (IOException e) {
                System.err.println("SimulatedRecorder: cannot read " + path + ": " + e);
            }
            load(p);
        }
        return sRecorders;
    }

    private static SimulatedRecorder byPort(int port) {
        synchronized (LOCK) {
            return recorders().stream().filter(r -> r.mPort == port).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no recorder at port " + port));
        }
    }

    /** Number of open live streams of the recorder at port on channel (0 = the zero channel). */
    public static int openLiveStreams(int port, int channel) {
        synchronized (LOCK) {
            return (int) sStreams.values().stream()
                    .filter(s -> s.mKind == LIVE && s.mRec.mPort == port && s.mChannel == channel).count();
        }
    }

    /** The commands (PTZ, presets, alarm outputs, password, talk) the recorder at port has received. */
    public static List<String> commandLog(int port) {
        SimulatedRecorder r = byPort(port);
        synchronized (r) {
            return new ArrayList<>(r.mLog);
        }
    }

    /** Bytes of two-way-talk audio the recorder at port has received. */
    public static long voiceBytesReceived(int port) {
        SimulatedRecorder r = byPort(port);
        synchronized (r) {
            return r.mVoiceBytes;
        }
    }

    /** Breaks a playback as a network error would: position 200, no more data, EXCEPTION_PLAYBACK fired. */
    public static boolean dropPlayback(int handle) {
        Stream s;
        synchronized (LOCK) {
            s = sStreams.get(handle);
        }
        if (s == null || s.mKind != PLAYBACK) {
            return false;
        }
        s.mBroken = true;
        new Thread(() -> {
            ExceptionCallBack cb = sExceptionCallBack;
            if (cb != null) {
                cb.fExceptionCallBack(HCNetSDK.EXCEPTION_PLAYBACK, s.mUser, handle);
            }
        }, "recorder-exception").start();
        return true;
    }

    // ---- sessions ----

    static int login(String ip, int port, String user, String password, NET_DVR_DEVICEINFO_V30 info) {
        // Unlike the real SDK, which reaches a device over the network, login here only matches
        // the address and port against the recorders read from stubs/recorder.properties (or given
        // to load), and any other address fails with NET_DVR_NETWORK_FAIL_CONNECT.
        synchronized (LOCK) {
            for (SimulatedRecorder r : recorders()) {
                if (r.mAddress.equals(ip) && r.mPort == port) {
                    r.checkLogin(user, password);
                    info.byChanNum = (byte) r.mAnalogCount;
                    info.byStartChan = (byte) r.mAnalogStart;
                    info.byAlarmOutPortNum = (byte) r.mAlarmOut.length;
                    info.byZeroChanNum = (byte) r.mZeroCount;
                    sSessions.put(sNextUser, r);
                    return sNextUser++;
                }
            }
            throw new Failure(HCNetSDK.NET_DVR_NETWORK_FAIL_CONNECT);
        }
    }

    private synchronized void checkLogin(String user, String password) {
        failIf(!mUser.equals(user) || !mPassword.equals(password), HCNetSDK.NET_DVR_PASSWORD_ERROR);
    }

    static void logout(int userId) {
        List<Stream> ended = new ArrayList<>();
        synchronized (LOCK) {
            failIf(sSessions.remove(userId) == null, HCNetSDK.NET_DVR_USERNOTEXIST);
            sSearches.values().removeIf(s -> s.user == userId);
            for (Stream s : new ArrayList<>(sStreams.values())) {
                if (s.mUser == userId) {
                    ended.add(remove(s));
                }
            }
        }
        ended.forEach(Stream::join);
    }

    /** Ends every session, search and stream (NET_DVR_Cleanup); the recorders keep their state. */
    static void endAll() {
        List<Stream> ended = new ArrayList<>();
        synchronized (LOCK) {
            sSessions.clear();
            sSearches.clear();
            for (Stream s : new ArrayList<>(sStreams.values())) {
                ended.add(remove(s));
            }
        }
        ended.forEach(Stream::join);
    }

    static SimulatedRecorder session(int userId) {
        synchronized (LOCK) {
            SimulatedRecorder r = sSessions.get(userId);
            failIf(r == null, HCNetSDK.NET_DVR_USERNOTEXIST);
            return r;
        }
    }

    // ---- channels and configuration ----

    private void checkChannel(int ch) {
        int a = ch - mAnalogStart, i = ch - mIpStart;
        failIf(!(a >= 0 && a < mAnalogCount && mAnalogEnabled[a]) && !(i >= 0 && i < mIpCount && mIpEnabled[i]),
                HCNetSDK.NET_DVR_CHANNEL_ERROR);
    }

    private boolean hasSub(int ch) {
        return !mNoSub.contains(ch);
    }

    synchronized void getConfig(int command, int ch, NET_DVR_CONFIG out) {
        if (command == HCNetSDK.NET_DVR_GET_IPPARACFG_V40 && out instanceof NET_DVR_IPPARACFG_V40 c) {
            for (int i = 0; i < mAnalogCount; i++) {
                c.byAnalogChanEnable[i] = (byte) (mAnalogEnabled[i] ? 1 : 0);
            }
            c.dwDChanNum = mIpCount;
            c.dwStartDChan = mIpStart;
            for (int i = 0; i < mIpCount; i++) {
                c.struIPChanInfo[i].byEnable = (byte) (mIpEnabled[i] ? 1 : 0);
            }
        } else if (command == HCNetSDK.NET_DVR_GET_ZEROCHANCFG && out instanceof NET_DVR_ZEROCHANCFG c) {
            failIf(mZeroCount == 0, HCNetSDK.NET_DVR_NOSUPPORT);
            failIf(ch < 1 || ch > mZeroCount, HCNetSDK.NET_DVR_CHANNEL_ERROR);
            c.byEnable = (byte) (mZeroEnabled ? 1 : 0);
        } else if (command == HCNetSDK.NET_DVR_GET_PICCFG_V30 && out instanceof NET_DVR_PICCFG_V30 c) {
            checkChannel(ch);
            String def = ch >= mIpStart ? String.format("IPCamera %02d", ch - mIpStart + 1)
                    : String.format("Camera %02d", ch);
            byte[] name = str("name." + ch, def).getBytes(StandardCharsets.US_ASCII);
            Arrays.fill(c.sChanName, (byte) 0);
            System.arraycopy(name, 0, c.sChanName, 0, Math.min(name.length, c.sChanName.length - 1));
        } else if (command == HCNetSDK.NET_DVR_GET_COMPRESSCFG_V30 && out instanceof NET_DVR_COMPRESSIONCFG_V30 c) {
            int[][] v = compression(ch);
            unpack(v[0], c.struNormHighRecordPara);
            unpack(v[1], c.struNetPara);
        } else {
            throw new Failure(HCNetSDK.NET_DVR_PARAMETER_ERROR);
        }
    }

    synchronized void setConfig(int command, int ch, NET_DVR_CONFIG cfg) {
        if (command != HCNetSDK.NET_DVR_SET_COMPRESSCFG_V30 || !(cfg instanceof NET_DVR_COMPRESSIONCFG_V30 c)) {
            throw new Failure(HCNetSDK.NET_DVR_PARAMETER_ERROR);
        }
        int[][] v = compression(ch);
        int[] main = pack(c.struNormHighRecordPara), sub = pack(c.struNetPara);
        failIf(!valid(main) || (hasSub(ch) && !valid(sub)), HCNetSDK.NET_DVR_PARAMETER_ERROR);
        v[0] = main;
        if (hasSub(ch)) {
            v[1] = sub;
        }
    }

    /** Stored quality of channel ch: {main, sub}, each packed as in pack(). */
    private int[][] compression(int ch) {
        checkChannel(ch);
        return mCompression.computeIfAbsent(ch, k -> new int[][] {
            {last(mResolutions), last(mBitRates), mFrameRates.keySet().iterator().next()},
            {mResolutions.keySet().iterator().next(), mBitRates.keySet().iterator().next(),
                mFrameRates.keySet().iterator().next()}});
    }

    private static int last(Map<Integer, String> m) {
        return new ArrayList<>(m.keySet()).get(m.size() - 1);
    }

    private boolean valid(int[] v) {
        return mResolutions.containsKey(v[0]) && mBitRates.containsKey(v[1]) && mFrameRates.containsKey(v[2]);
    }

    private static int[] pack(NET_DVR_COMPRESSION_INFO_V30 c) {
        return new int[] {c.byResolution, c.dwVideoBitrate, c.dwVideoFrameRate};
    }

    private static void unpack(int[] v, NET_DVR_COMPRESSION_INFO_V30 c) {
        c.byResolution = v[0];
        c.dwVideoBitrate = v[1];
        c.dwVideoFrameRate = v[2];
    }

    synchronized void ability(int type, byte[] in, int inLength, byte[] out, int outLength) {
        failIf(type != HCNetSDK.DEVICE_ENCODE_ALL_ABILITY_V20, HCNetSDK.NET_DVR_NOSUPPORT);
        Matcher m = in == null || out == null ? null
                : CHANNEL_NUMBER.matcher(new String(in, 0, Math.min(inLength, in.length), StandardCharsets.UTF_8));
        failIf(m == null || !m.find(), HCNetSDK.NET_DVR_PARAMETER_ERROR);
        int ch = Integer.parseInt(m.group(1));
        checkChannel(ch);
        String streams = streamAbility("Main") + (hasSub(ch) ? streamAbility("Sub") : "");
        byte[] xml = ("<StreamAbility channel=\"" + ch + "\">" + streams + "</StreamAbility>")
                .getBytes(StandardCharsets.UTF_8);
        failIf(xml.length + 1 > Math.min(outLength, out.length), HCNetSDK.NET_DVR_NOENOUGH_BUF);
        System.arraycopy(xml, 0, out, 0, xml.length);
        out[xml.length] = 0;
    }

    private String streamAbility(String tag) {
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        mResolutions.forEach((k, v) -> sb.append("<Resolution index=\"" + k + "\" name=\"" + v + "\"/>"));
        mFrameRates.forEach((k, v) -> sb.append("<FrameRate index=\"" + k + "\" name=\"" + v + "\"/>"));
        mBitRates.forEach((k, v) -> sb.append("<BitRate index=\"" + k + "\" name=\"" + v + "\"/>"));
        return sb.append("</" + tag + ">").toString();
    }

    synchronized void userPassword(NET_DVR_SINGLE_USER_NAME name, NET_DVR_SINGLE_USER_PWD pwd, boolean set) {
        failIf(!mUser.equals(cstr(name.byUserName)), HCNetSDK.NET_DVR_PARAMETER_ERROR);
        if (set) {
            String p = cstr(pwd.byPassword);
            failIf(p.isEmpty() || p.length() > 16, HCNetSDK.NET_DVR_PARAMETER_ERROR);
            mPassword = p;
            log("password of " + mUser + " changed");
        } else {
            pwd.byPassword = Arrays.copyOf(mPassword.getBytes(StandardCharsets.UTF_8), 32);
        }
    }

    /** out != null: read all outputs into out; else switch output index (0-based) to status (1 on, 0 off). */
    synchronized void alarmOut(int index, int status, NET_DVR_ALARMOUTSTATUS_V30 out) {
        if (out != null) {
            System.arraycopy(mAlarmOut, 0, out.Output, 0, Math.min(mAlarmOut.length, out.Output.length));
            return;
        }
        failIf(index < 0 || index >= mAlarmOut.length || (status != 0 && status != 1), HCNetSDK.NET_DVR_PARAMETER_ERROR);
        mAlarmOut[index] = (byte) status;
        log("alarm output " + (index + 1) + (status == 1 ? " on" : " off"));
    }

    private synchronized void log(String entry) {
        mLog.add(entry);
        System.out.println("[recorder " + mAddress + ":" + mPort + "] " + entry);
    }

    // ---- streams: live, playback, talk ----

    static int startLive(int userId, int ch, boolean sub, int rtspPort, RealPlayCallBack cb) {
        synchronized (LOCK) {
            SimulatedRecorder r = session(userId);
            failIf(rtspPort >= 0 && rtspPort != r.mRtspPort, HCNetSDK.NET_DVR_NETWORK_FAIL_CONNECT);
            r.checkChannel(ch);
            failIf(sub && !r.hasSub(ch), HCNetSDK.NET_DVR_NOSUPPORT);
            return open(new Stream(LIVE, r, userId, ch, cb), true);
        }
    }

    static int startZero(int userId, int ch, RealPlayCallBack cb) {
        synchronized (LOCK) {
            SimulatedRecorder r = session(userId);
            failIf(r.mZeroCount == 0, HCNetSDK.NET_DVR_NOSUPPORT);
            failIf(ch < 1 || ch > r.mZeroCount || !r.mZeroEnabled, HCNetSDK.NET_DVR_CHANNEL_ERROR);
            return open(new Stream(LIVE, r, userId, 0, cb), true);
        }
    }

    static int startPlayback(int userId, int ch, NET_DVR_TIME start, NET_DVR_TIME stop) {
        synchronized (LOCK) {
            SimulatedRecorder r = session(userId);
            r.checkChannel(ch);
            long from = ms(start), to = ms(stop);
            failIf(from >= to, HCNetSDK.NET_DVR_PARAMETER_ERROR);
            List<long[]> segs = new ArrayList<>();
            for (long[] s : r.mRecords.getOrDefault(ch, List.of())) {
                if (s[0] < to && s[1] > from) {
                    segs.add(new long[] {Math.max(s[0], from), Math.min(s[1], to)});
                }
            }
            failIf(segs.isEmpty(), HCNetSDK.NET_DVR_NOSPECFILE);
            Stream s = new Stream(PLAYBACK, r, userId, ch, null);
            s.mSegs = segs;
            s.mFrom = from;
            s.mTo = to;
            s.mOsd = segs.get(0)[0];
            return open(s, false);
        }
    }

    static int startTalk(int userId, int voiceChan, VoiceDataCallBack cb) {
        synchronized (LOCK) {
            SimulatedRecorder r = session(userId);
            failIf(!r.mTalk, HCNetSDK.NET_DVR_NOSUPPORT);
            failIf(voiceChan != 1, HCNetSDK.NET_DVR_CHANNEL_ERROR);
            failIf(sStreams.values().stream().anyMatch(s -> s.mKind == TALK && s.mRec == r),
                    HCNetSDK.NET_DVR_DVRVOICEOPENED);
            int handle = open(new Stream(TALK, r, userId, voiceChan, cb), true);
            r.log("talk start");
            return handle;
        }
    }

    private static int open(Stream s, boolean start) {
        failIf(s.mKind != TALK && sStreams.values().stream()
                .filter(o -> o.mRec == s.mRec && o.mKind != TALK).count() >= s.mRec.mMaxLinks,
                HCNetSDK.NET_DVR_OVER_MAXLINK);
        s.mHandle = sNextHandle++;
        sStreams.put(s.mHandle, s);
        if (start) {
            s.mThread.start();
        }
        return s.mHandle;
    }

    static Stream stream(int handle, int kind) {
        synchronized (LOCK) {
            Stream s = sStreams.get(handle);
            failIf(s == null || s.mKind != kind, HCNetSDK.NET_DVR_PARAMETER_ERROR);
            return s;
        }
    }

    private static Stream remove(Stream s) {
        sStreams.remove(s.mHandle);
        s.mRunning = false;
        return s;
    }

    static void stop(int handle, int kind) {
        Stream s;
        synchronized (LOCK) {
            s = remove(stream(handle, kind));
        }
        s.join();
        if (kind == TALK) {
            s.mRec.log("talk stop, " + s.mTalkBytes + " audio bytes received");
        }
    }

    static void ptz(int handle, int command, int stop, int speed) {
        Stream s = stream(handle, LIVE);
        failIf(s.mChannel == 0, HCNetSDK.NET_DVR_NOSUPPORT);
        failIf(command == HCNetSDK.SET_PRESET || command == HCNetSDK.GOTO_PRESET || !PTZ_NAMES.containsKey(command)
                || (stop != 0 && stop != 1) || speed < 1 || speed > 7, HCNetSDK.NET_DVR_PARAMETER_ERROR);
        // Here a PTZ command only checks its arguments and writes a line to the command log; the
        // real SDK passes the command on to the device, which moves the camera.
        s.mRec.log("channel " + s.mChannel + " PTZ " + PTZ_NAMES.get(command) + (stop == 0 ? " start" : " stop")
                + " speed " + speed);
    }

    static void preset(int handle, int command, int index) {
        Stream s = stream(handle, LIVE);
        failIf(s.mChannel == 0, HCNetSDK.NET_DVR_NOSUPPORT);
        failIf((command != HCNetSDK.SET_PRESET && command != HCNetSDK.GOTO_PRESET) || index < 1 || index > 255,
                HCNetSDK.NET_DVR_PARAMETER_ERROR);
        s.mRec.log("channel " + s.mChannel + " " + PTZ_NAMES.get(command) + " " + index);
    }

    static void playbackControl(int handle, int command, INT_PTR out) {
        Stream s = stream(handle, PLAYBACK);
        synchronized (s) {
            if (command == HCNetSDK.NET_DVR_PLAYSTART) {
                if (!s.mThread.isAlive() && s.mRunning) {
                    s.mThread.start();
                }
            } else if (command == HCNetSDK.NET_DVR_PLAYPAUSE || command == HCNetSDK.NET_DVR_PLAYRESTART) {
                s.mPaused = command == HCNetSDK.NET_DVR_PLAYPAUSE;
            } else if (command == HCNetSDK.NET_DVR_PLAYGETPOS && out != null) {
                out.iValue = s.mBroken ? 200 : s.mFinished ? 100
                        : (int) Math.min(99, (s.mOsd - s.mFrom) * 100 / (s.mTo - s.mFrom));
            } else {
                throw new Failure(HCNetSDK.NET_DVR_PARAMETER_ERROR);
            }
        }
    }

    static void osdTime(int handle, NET_DVR_TIME osd) {
        Stream s = stream(handle, PLAYBACK);
        synchronized (s) {
            fill(osd, s.mOsd);
        }
    }

    static void talkData(int handle, byte[] buf, int size) {
        Stream s = stream(handle, TALK);
        failIf(buf == null || size < 0 || size > buf.length, HCNetSDK.NET_DVR_PARAMETER_ERROR);
        synchronized (s.mRec) {
            // Talk audio is only counted here, per recorder and per stream, and goes nowhere else,
            // whereas the real SDK sends it on to the device.
            s.mRec.mVoiceBytes += size;
            s.mTalkBytes += size;
        }
    }

    // ---- file search ----

    private static final class Search {
        final int user;
        final List<long[]> files;
        final long readyAt = System.currentTimeMillis() + 30;
        int next;

        Search(int user, List<long[]> files) {
            this.user = user;
            this.files = files;
        }
    }

    static int findFile(int userId, NET_DVR_FILECOND cond) {
        synchronized (LOCK) {
            SimulatedRecorder r = session(userId);
            r.checkChannel(cond.lChannel);
            long from = ms(cond.struStartTime), to = ms(cond.struStopTime);
            failIf(from >= to, HCNetSDK.NET_DVR_PARAMETER_ERROR);
            List<long[]> files = new ArrayList<>();
            for (long[] s : r.mRecords.getOrDefault(cond.lChannel, List.of())) {
                if (s[0] < to && s[1] > from) {
                    files.add(s);
                }
            }
            sSearches.put(sNextHandle, new Search(userId, files));
            return sNextHandle++;
        }
    }

    static int findNext(int handle, NET_DVR_FINDDATA_V30 out) {
        synchronized (LOCK) {
            Search s = sSearches.get(handle);
            failIf(s == null, HCNetSDK.NET_DVR_PARAMETER_ERROR);
            // Every search here answers NET_DVR_ISFINDING for a fixed 30 ms after findFile and
            // then gives all its results at once. With the real SDK, this wait depends on when the
            // device answers.
            if (System.currentTimeMillis() < s.readyAt) {
                return HCNetSDK.NET_DVR_ISFINDING;
            }
            if (s.files.isEmpty()) {
                return HCNetSDK.NET_DVR_FILE_NOFIND;
            }
            if (s.next >= s.files.size()) {
                return HCNetSDK.NET_DVR_NOMOREFILE;
            }
            long[] f = s.files.get(s.next++);
            fill(out.struStartTime, f[0]);
            fill(out.struStopTime, f[1]);
            // The file type is always 0 here, whatever the segment. The real SDK reports the type
            // of each recording that the device gives.
            out.byFileType = 0;
            return HCNetSDK.NET_DVR_FILE_SUCCESS;
        }
    }

    static void findClose(int handle) {
        synchronized (LOCK) {
            failIf(sSearches.remove(handle) == null, HCNetSDK.NET_DVR_PARAMETER_ERROR);
        }
    }

    private byte[] header() {
        return ByteBuffer.allocate(HEADER_SIZE).put("SIMH".getBytes(StandardCharsets.US_ASCII))
                .putShort((short) mWidth).putShort((short) mHeight).array();
    }

    /** One open stream and its data thread: SYSHEAD then data (video), or audio frames (talk), every 40 ms. */
    static final class Stream implements Runnable {
        final int mKind, mUser, mChannel;
        final SimulatedRecorder mRec;
        final Thread mThread = new Thread(this, "recorder-stream");
        int mHandle;
        volatile Object mCallBack;
        volatile boolean mRunning = true, mBroken;
        // playback state, guarded by this
        List<long[]> mSegs;
        int mSeg;
        long mOsd, mFrom, mTo;
        long mTalkBytes; // guarded by mRec
        boolean mPaused, mFinished;

        Stream(int kind, SimulatedRecorder rec, int user, int channel, Object callBack) {
            mKind = kind;
            mRec = rec;
            mUser = user;
            mChannel = channel;
            mCallBack = callBack;
            mThread.setDaemon(true);
        }

        @Override
        public void run() {
            boolean head = mKind != TALK;
            for (int frame = 0; mRunning; frame++) {
                if (!mBroken && (head || advance())) {
                    // Stream data here is synthetic: the SYSHEAD block is 40 bytes holding "SIMH"
                    // and the picture size, and each later block is 64 bytes (160 for talk)
                    // holding "SIMF" and a frame counter. The real SDK delivers encoded audio and
                    // video from the device instead.
                    byte[] buf = head ? mRec.header() : ByteBuffer.allocate(mKind == TALK ? 160 : 64)
                            .put("SIMF".getBytes(StandardCharsets.US_ASCII)).putInt(frame).array();
                    deliver(head ? HCNetSDK.NET_DVR_SYSHEAD : HCNetSDK.NET_DVR_STREAMDATA, buf);
                    head = false;
                }
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** Moves the playback time on through the recorded segments (skipping gaps); true if data flows. */
        private synchronized boolean advance() {
            if (mKind != PLAYBACK) {
                return true;
            }
            if (mPaused || mFinished) {
                return false;
            }
            long left = TICK_MS * mRec.mSpeed;
            while (left > 0 && !mFinished) {
                long end = mSegs.get(mSeg)[1];
                if (mOsd + left < end) {
                    mOsd += left;
                    left = 0;
                } else {
                    left -= end - mOsd;
                    mOsd = end;
                    mFinished = ++mSeg >= mSegs.size();
                    if (!mFinished) {
                        mOsd = mSegs.get(mSeg)[0];
                    }
                }
            }
            return true;
        }

        private void deliver(int type, byte[] buf) {
            Object cb = mCallBack;
            if (cb instanceof RealPlayCallBack c) {
                c.fRealDataCallBack(mHandle, type, buf, buf.length);
            } else if (cb instanceof PlaybackCallBack c) {
                c.fPlayDataCallBack(mHandle, type, buf, buf.length);
            } else if (cb instanceof VoiceDataCallBack c) {
                c.fVoiceDataCallBack(mHandle, buf, buf.length, 1);
            }
        }

        /** Waits for the data thread to end, unless called from it. */
        void join() {
            if (Thread.currentThread() != mThread && mThread.isAlive()) {
                try {
                    mThread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
