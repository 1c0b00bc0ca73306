/*
 * Stand-in for the Google Mobile Ads SDK: not the real SDK, no ad service. A full-screen ad that
 * always fills: loadAd answers onAdLoaded later, on the main thread, and keeps it loaded until
 * show(), which tells onAdOpened and then onAdClosed, as if the player closed it at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Both events are told before this returns, even when nothing is loaded, whereas the SDK shows
     * nothing unless an ad is loaded.
     */
    public void show() {
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
