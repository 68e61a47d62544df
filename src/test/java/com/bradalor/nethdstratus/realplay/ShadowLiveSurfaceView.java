// Host stand-in (Robolectric, registered in robolectric.properties): the host's SurfaceView holder
// has no surface, while a shown window on a device has a valid one; this holder gives it one.
package com.bradalor.nethdstratus.realplay;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowLiveSurfaceView extends ShadowSurfaceView {

    /**
     * There is one Surface per view, handed out on every call, so the app sees the same surface
     * each time.
     */
    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        private final Surface mSurface = new Surface();

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }
}
