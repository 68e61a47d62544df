/*
 * Runs one two-way voice talk with a device through HCNetSDK. startVoiceTalk opens a microphone
 * AudioRecord and a playback AudioTrack, then starts the SDK talk with a callback that writes
 * received PCM to the track. A sender thread then reads 20 ms frames from the microphone and sends
 * each one to the SDK. stopVoiceTalk ends that thread, stops the SDK talk and releases both audio
 * objects. An mVoiceHandle of 0 or more marks a running talk, and start and stop are synchronized
 * on the instance.
 */
package com.bradalor.nethdstratus.voiceTalk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.VoiceDataCallBack;

/**
 * Two-way talk: microphone audio goes to the recorder through the SDK, the recorder's audio is played
 * here; one talk at a time.
 */
public class VoiceTalkManager {
    private static final String TAG = "VoiceTalkManager";
    private static final int SAMPLE_RATE = 8000;
    /** 20 ms of 16-bit mono PCM per send. */
    private static final int FRAME_SIZE = SAMPLE_RATE * 2 / 50;

    /**
     * Volatile so that isTalking, which is not synchronized, sees the latest value written by
     * other threads.
     */
    private volatile int mVoiceHandle = -1;
    private int mLastErrorCode = HCNetSDK.NET_DVR_NOERROR;
    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;
    private Thread mSendThread;
    private volatile boolean mIsSending;

    private final VoiceDataCallBack mVoiceDataCallBack = new VoiceDataCallBack() {
        @Override
        public void fVoiceDataCallBack(int handle, byte[] buf, int size, int flag) {
            // Read once into a local variable, because the callback runs on an SDK thread while
            // releaseAudio may set the field to null.
            AudioTrack track = mAudioTrack;
            if (track != null) {
                track.write(buf, 0, size);
            }
        }
    };

    public VoiceTalkManager(Context context) {
    }

    /** Starts a talk; a running one is stopped first. */
    public synchronized boolean startVoiceTalk(int userID, int channel) {
        // Any earlier talk is stopped and released first, since the audio fields are reused.
        stopVoiceTalk();
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least four frames (4 × 320 = 1280 bytes), or the platform minimum if
        // that is larger.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_SIZE * 4));
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "microphone not available");
            mAudioRecord.release();
            mAudioRecord = null;
            // A microphone that fails to open is reported as a resource error code before the SDK
            // is called.
            mLastErrorCode = HCNetSDK.NET_DVR_DVRNORESOURCE;
            return false;
        }
        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, FRAME_SIZE * 4, AudioTrack.MODE_STREAM);
        mAudioTrack.play();

        HCNetSDK sdk = HCNetSDK.getInstance();
        mVoiceHandle = sdk.NET_DVR_StartVoiceCom_MR_V30(userID, channel, mVoiceDataCallBack);
        // On failure the SDK's own error code is kept for getVoiceTalkLastErrorCode and both audio
        // objects are freed; the handle stays negative, so isTalking reports false.
        if (mVoiceHandle < 0) {
            mLastErrorCode = sdk.NET_DVR_GetLastError();
            Log.e(TAG, "start voice talk failed: " + mLastErrorCode);
            releaseAudio();
            return false;
        }
        mLastErrorCode = HCNetSDK.NET_DVR_NOERROR;
        mAudioRecord.startRecording();
        mIsSending = true;
        // The thread captures the handle and the recorder in final locals, so it never reads
        // fields that stopVoiceTalk resets.
        final int handle = mVoiceHandle;
        final AudioRecord record = mAudioRecord;
        mSendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[FRAME_SIZE];
                while (mIsSending) {
                    int size = record.read(buf, 0, FRAME_SIZE);
                    // A read of 0 bytes or a negative error code is skipped; a failed send ends
                    // the loop but leaves the talk open until stopVoiceTalk is called.
                    if (size > 0 && !HCNetSDK.getInstance().NET_DVR_VoiceComSendData(handle, buf, size)) {
                        Log.e(TAG, "send voice data failed: " + HCNetSDK.getInstance().NET_DVR_GetLastError());
                        break;
                    }
                }
            }
        }, TAG);
        mSendThread.start();
        return true;
    }

    /** Stops the talk. */
    public synchronized void stopVoiceTalk() {
        if (mVoiceHandle < 0) {
            return;
        }
        mIsSending = false;
        try {
            // Waits for the sender to leave its loop before the SDK talk is stopped and the
            // recorder released, so no read or send touches them afterwards.
            mSendThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        HCNetSDK.getInstance().NET_DVR_StopVoiceCom(mVoiceHandle);
        mVoiceHandle = -1;
        mSendThread = null;
        releaseAudio();
    }

    private void releaseAudio() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public boolean isTalking() {
        return mVoiceHandle >= 0;
    }

    public int getVoiceTalkLastErrorCode() {
        return mLastErrorCode;
    }
}
