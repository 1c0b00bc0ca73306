/*
 * Shadows Visualizer to give a fixed capture size range where Robolectric gives none.
 */
package com.talrolio.engine.library;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

// Robolectric's Visualizer with the capture size range a phone gives (Robolectric gives none)
@Implements(Visualizer.class)
public class ShadowPhoneVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        // The minimum and maximum capture sizes, in that order.
        return new int[] {128, 1024};
    }
}
