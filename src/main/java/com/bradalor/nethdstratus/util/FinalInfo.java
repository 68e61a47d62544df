/*
 * Holds the GROUPTYPE enum, with two values: DEVICE and FAVORITE.
 */
package com.bradalor.nethdstratus.util;

public class FinalInfo
{
    public static enum GROUPTYPE
    {
        DEVICE,
        FAVORITE,
    }
}
