/*
 * A LinearLayout subclass whose two constructors pass straight to the platform view; it adds no
 * layout or drawing behavior of its own.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AlarmContentLayout extends LinearLayout 
{
	private int mForwardMax;
	private int mToolbarHeight;  
	
	private static final int MAX_ITEMCOUNT_ONE_PIECE = 4;
	
    public AlarmContentLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public AlarmContentLayout(Context context) {
        super(context);
    }

}
