package com.bradalor.nethdstratus.playback.widgets;

/**
 * Interface for wheel adapter.
 */
public interface WheelAdapter {
	/**
     * Return the item for current index
     * @param index the item index
     * @return the item or null
     */
    String getItem(int index);
    
    /**
     * Return the items count
     * @return the items count
     */
    int getItemsCount();
    
    /**
     * Return the maximum length
     * @return the maximum length
     */
    int getMaximumLength();
}
