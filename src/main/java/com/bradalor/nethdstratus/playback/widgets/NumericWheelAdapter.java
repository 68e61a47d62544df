/*
 * Supplies the text labels for a wheel view in one of three modes, chosen by the constructor used.
 * The modes are a list of day numbers formatted with a format string, a list of year numbers
 * printed as they are, or an inclusive integer range from min to max that may be formatted.
 * getItem, getItemsCount and getMaximumLength each check the day list first, then the year list,
 * and fall back to the range.
 */
package com.bradalor.nethdstratus.playback.widgets;

import java.util.List;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter implements WheelAdapter {
	
	/** The default min value */
    private static final int DEFAULT_MIN_VALUE = 0;
    
    /** The default max value */
    public static final int DEFAULT_MAX_VALUE = 9;
    
    private int mMinValue;
	private int mMaxValue;
	private String mFormat;
	private List<Integer> mDayList;
	private List<Integer> mYearList;
	
	/**
	 * Constructor
	 */
	public NumericWheelAdapter() {
        this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

	/**
	 * Constructor
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 */
    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    /**
     * Constructor
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format){
        this.mMinValue = minValue;
        this.mMaxValue = maxValue;
        this.mFormat = format;
    }
    
    public NumericWheelAdapter(List<Integer> list, String format) {
		this.mDayList = list;
		this.mFormat = format;
	}
    
    public NumericWheelAdapter(List<Integer> list) {
    	this.mYearList = list;
    }

    /**
     * In range mode the index maps to min plus index: min 1, max 12, format "%02d" and index 0
     * give "01". An index outside 0 to count minus one returns null, while the list modes pass the
     * index straight to List.get.
     */
    @Override
    public String getItem(int index) {
    	if (mDayList != null) {
    		return String.format(mFormat, mDayList.get(index));
    	} else if(mYearList != null) {
    		return mYearList.get(index).toString();
    	} else if (index >= 0 && index < getItemsCount()) {
            int value = mMinValue + index;
            return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
    	if(mDayList != null) {
    		return mDayList.size();
    	} if (mYearList != null) {
    		return mYearList.size();
    	} else {
    		// Both bounds count, so 0 to 9 gives 10 items.
    		return mMaxValue - mMinValue + 1;
    	}
    }

    /**
     * In range mode the width is the digit count of the larger absolute bound, plus one for a
     * minus sign when min is negative: min -5 and max 12 give 2 + 1 = 3. The list modes return 2
     * and 4 whatever the lists hold.
     */
    @Override
    public int getMaximumLength() {
    	if(mDayList != null) {
    		return 2;
    	} if (mYearList != null) {
    		return 4;
    	} else {
        	int max = Math.max(Math.abs(mMaxValue), Math.abs(mMinValue));
            int maxLen = Integer.toString(max).length();
            if (mMinValue < 0) {
                maxLen++;
            }
            return maxLen;
        }
    }
}
