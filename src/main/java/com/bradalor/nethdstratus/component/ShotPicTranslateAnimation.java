/*
 * Fades the background of the flash ImageView from opaque to transparent over the animation, then
 * on the last frame hides the flash and redraws the live view group.
 */
package com.bradalor.nethdstratus.component;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * 截图动画
 * 
 */
public class ShotPicTranslateAnimation extends Animation {
    /** 截图获得的闪光ImageView */
    private ImageView mFlashImageView;
    
    /** 直播显示控件组 */
    private LiveViewGroup mLiveViewGroup;
    
    public ShotPicTranslateAnimation(ImageView imageView, LiveViewGroup liveViewGroup) {
        mFlashImageView = imageView;
        mLiveViewGroup = liveViewGroup;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	Drawable drawable = mFlashImageView.getBackground();
    	 // Alpha falls linearly with progress: at 0.5 it is 255 × 0.5 = 127.5, truncated to 127,
    	 // and at 1.0 it is 0.
    	 int alpha = (int)( 255 * (1.0f - interpolatedTime )) ;
         drawable.setAlpha( alpha );
        // Only the final frame hides the view and invalidates.
        if (interpolatedTime == 1.0f) {
            if (mFlashImageView != null && mLiveViewGroup != null) {
                mFlashImageView.setVisibility(View.GONE);
            }
            
            mLiveViewGroup.invalidate();
        }
    }
}
