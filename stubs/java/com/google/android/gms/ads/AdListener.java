/*
 * Stand-in for the Google Mobile Ads SDK: not the real SDK, no ad service. The listener of a
 * banner AdView or an InterstitialAd; every event does nothing unless overridden.
 */
package com.google.android.gms.ads;

/**
 * Only these four events exist here; the SDK's listener also has onAdClicked and onAdImpression.
 */
public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
