/*
 * Stand-in for the Google Mobile Ads SDK: not the real SDK, no ad service. A rewarded video that
 * always fills: loadAd answers loaded later, on the main thread, and keeps it loaded until
 * show(), which tells started, rewarded, completed and closed, as if watched to the end.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd {
    public interface Listener {
        void onLoaded();

        void onStarted();

        /**
         * No reward item is passed here, whereas the SDK's onRewarded gives the reward's type and
         * amount.
         */
        void onRewarded();

        void onCompleted();

        void onClosed();
    }

    private Listener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            listener.onLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(boolean muted) {
        loaded = false;
        listener.onStarted();
        listener.onRewarded();
        listener.onCompleted();
        listener.onClosed();
    }
}
