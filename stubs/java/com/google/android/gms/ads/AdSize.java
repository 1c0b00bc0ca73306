/*
 * Stand-in for the Google Mobile Ads SDK: not the real SDK, no ad service. The banner sizes.
 */
package com.google.android.gms.ads;

public class AdSize {
    /**
     * These sizes carry no width or height, unlike the SDK's.
     */
    public static final AdSize BANNER = new AdSize(), FULL_BANNER = new AdSize();
}
