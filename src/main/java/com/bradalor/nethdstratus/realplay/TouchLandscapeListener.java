package com.bradalor.nethdstratus.realplay;

/**
 * 
 * Description: 整个view的触摸切换
 * 
 */
public interface TouchLandscapeListener {
	/**
	 * 触摸全屏
	 */
	public void onTouchLandscape();
}
