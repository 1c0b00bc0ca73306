/*
 * Checks the activity's static advert calls for banners, interstitials and videos. Each test
 * starts the engine through RunningEngine and picks a provider. It then idles Robolectric's main
 * looper or waits with awaitLine for the engine line a callback prints, since loads and view
 * changes arrive after the call returns. Only the admob provider is expected to act; any other
 * name must add no banner and print no advert line.
 */
package com.talrolio.engine.library;

import static com.talrolio.engine.library.RunningEngine.awaitLine;
import static com.talrolio.engine.library.RunningEngine.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

// Adverts through libActivity's static calls, against the Google Mobile Ads stand-in.
@RunWith(RobolectricTestRunner.class)
public class AdvertTest {
    /**
     * Looks only at the layout's direct children, so a banner nested in another group would not be
     * found.
     */
    static boolean hasBanner(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof AdView) return true;
        return false;
    }

    // Shows a banner and lets the provider's tick load it.
    static libActivity showBanner(String provider) {
        libActivity activity = RunningEngine.start().get();
        libActivity.advertSetupBanners(provider, "banner-unit", false);
        libActivity.advertShowBanner();
        // The banner loads on the activity's update tick and its view is added through the main
        // looper, so both the update and the idle are needed before it can be seen.
        activity.update();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void bannerShownAfterLoadAndRemovedWhenHidden() {
        libActivity activity = showBanner("admob");
        assertTrue(hasBanner(activity.getRelativeParentLayout()));
        libActivity.advertHideBanner();
        // Advancing the main looper by a simulated second runs any posted or delayed removal
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(hasBanner(activity.getRelativeParentLayout()));
    }

    @Test
    public void interstitialLoadedThenShown() {
        RunningEngine.start();
        libActivity.advertSetupInterstitials("admob", "interstitial-unit", "");
        libActivity.advertRequestInterstitial();
        // The load answer is awaited rather than checked once, since it may be printed after the
        // request returns.
        awaitLine("nativeInterstitialLoadResponse(true)");
        assertTrue(libActivity.advertIsInterstitialLoaded());
        libActivity.advertShowInterstitial();
        awaitLine("nativeInterstitialStartingToDisplayResponse");
        awaitLine("nativeInterstitialClosedResponse");
    }

    @Test
    public void videoCachedThenPlayedToTheEndAndReloaded() {
        RunningEngine.start();
        libActivity.advertSetupVideos("admob", "video-unit");
        awaitLine("nativeVideoCachedResponse");
        libActivity.advertPlayVideo(true);
        shadowOf(Looper.getMainLooper()).idle();
        // If the start line is missing, indexOf gives -1 and subList throws, which fails the test.
        int started = lines().indexOf("nativeVideoStartingResponse");
        // The four lines must come in this order: completed, then closed with false, then a fresh
        // cache, so the video is fetched again once watched.
        assertEquals(lines().subList(started, started + 4), List.of("nativeVideoStartingResponse",
                "nativeVideoCompletedResponse", "nativeVideoClosedResponse(false)", "nativeVideoCachedResponse"));
    }

    @Test
    public void anotherProviderSelectsNothing() {
        // Every setup names a provider other than admob, and the checks below expect nothing
        // selected after the looper is idled.
        libActivity activity = showBanner("other");
        libActivity.advertSetupInterstitials("other", "interstitial-unit", "");
        libActivity.advertRequestInterstitial();
        libActivity.advertSetupVideos("other", "video-unit");
        libActivity.advertPlayVideo(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hasBanner(activity.getRelativeParentLayout()));
        assertFalse(libActivity.advertIsInterstitialLoaded());
        // Searches the text of the whole recorded list, so any interstitial or video line from any
        // point fails the test.
        assertFalse(lines().toString().contains("nativeInterstitial") || lines().toString().contains("nativeVideo"));
    }
}
