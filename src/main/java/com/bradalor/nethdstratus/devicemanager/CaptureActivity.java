/*
 * Scans a QR code from the camera preview. onResume opens the camera and arms a one-shot preview
 * callback. The preview starts only once both the camera and the surface exist, and either may
 * come first, so startPreview is called from onResume and from surfaceCreated. Each delivered
 * frame is decoded: a miss re-arms the callback for one more frame, and a hit sets the result and
 * finishes. onPause stops and releases the camera and clears mCamera, so the next onResume opens
 * it afresh.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bradalor.nethdstratus.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Device-id code scanner: decodes the camera's preview frames and returns result 2 with the
 * String extra "Device ID" on the first code found. Back cancels.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback
{
    private static final String TAG = "CaptureActivity";
    
    /**
     * Null while the camera is not open, and again after onPause.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Set and cleared by the surface callbacks; startPreview does nothing without a surface.
     */
    private boolean mHasSurface;
    /**
     * One reader serves every frame and is reset after each attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_activity);
        mHolder = ((SurfaceView)findViewById(R.id.preview_view)).getHolder();
        mHolder.addCallback(this);
        // Only QR codes are tried, so each frame costs a single format's decode.
        mReader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE)));
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none; it throws when the camera cannot be opened, for example when it is in use.
            mCamera = Camera.open();
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "open camera failed", e);
        }
        // Covers both the null return and the caught exception: without a camera there is nothing
        // to scan.
        if (null == mCamera)
        {
            finish();
            return;
        }
        // Only the next frame is delivered, so at most one decode is in flight at a time.
        mCamera.setOneShotPreviewCallback(this);
        startPreview();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        if (null != mCamera)
        {
            // Clears any pending callback before release, so no frame arrives on a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
    
    private void startPreview()
    {
        // Whichever of onResume and surfaceCreated runs second actually starts the preview.
        if (null != mCamera && mHasSurface)
        {
            try
            {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            }
            catch (IOException e)
            {
                Log.e(TAG, "start preview failed", e);
            }
        }
    }
    
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // The size tells the luminance source how to read the buffer: the first width*height bytes
        // are the Y plane of the default NV21 preview format.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try
        {
            // Crops nothing (left 0, top 0, full width and height) and does not mirror the image
            // (false).
            String text = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            // The result code is 2, not RESULT_OK.
            setResult(2, new Intent().putExtra("Device ID", text));
            finish();
        }
        catch (ReaderException e)
        {
            // no code in this frame: ask for the next one
            camera.setOneShotPreviewCallback(this);
        }
        finally
        {
            // Runs whether or not a code was found.
            mReader.reset();
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        mHasSurface = true;
        startPreview();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The preview is not restarted here; that waits for the next surfaceCreated.
        mHasSurface = false;
    }
}
