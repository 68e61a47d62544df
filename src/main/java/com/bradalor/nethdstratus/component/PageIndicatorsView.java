/*
 * A LinearLayout of indicator images configured from the PageIndicator XML attributes. The
 * constructor reads the page count, starting index and item drawable, adds one padded ImageView
 * per page, and then hands the starting index to setSelectIndex, which callers also use later to
 * move the selection.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bradalor.nethdstratus.R;

/**
 * A row of totalPages items drawn with itemDrawable; the current page's item is selected.
 */
public class PageIndicatorsView extends LinearLayout {

    public PageIndicatorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        int totalPages = a.getInt(R.styleable.PageIndicator_totalPages, 0);
        int currentPage = a.getInt(R.styleable.PageIndicator_currentPage, 0);
        int itemDrawable = a.getResourceId(R.styleable.PageIndicator_itemDrawable, R.drawable.pageindicators_selector);
        // All three values are read before recycle, because the TypedArray must not be used after
        // it is returned.
        a.recycle();
        // A totalPages of 0 (the default) adds no children, so setSelectIndex then has nothing to
        // select.
        for (int i = 0; i < totalPages; i++) {
            ImageView item = new ImageView(context);
            item.setImageResource(itemDrawable);
            // The padding is 4 raw pixels, not dp.
            item.setPadding(4, 4, 4, 4);
            addView(item);
        }
        setSelectIndex(currentPage);
    }

    public void setSelectIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            // At most one child is selected. An index that is negative or not less than the child
            // count clears every item.
            getChildAt(i).setSelected(i == index);
        }
    }
}
