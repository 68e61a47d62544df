/*
 * Callback invoked on refresh, given an int index.
 */
package com.bradalor.nethdstratus.realplay;

public interface OnRefreshClickListener{

    public void onReFresh(int index);
}
