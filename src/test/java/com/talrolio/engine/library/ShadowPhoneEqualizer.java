/*
 * Shadows Equalizer so that a test can make its constructor throw, as on a phone without the
 * effect library. When the flag is off, the real constructor runs under Robolectric as usual.
 */
package com.talrolio.engine.library;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// Robolectric's Equalizer, which a test can make throw as a phone without the effect library does
@Implements(Equalizer.class)
public class ShadowPhoneEqualizer extends ShadowEqualizer {
    /**
     * The flag is static, so it applies to every Equalizer built after it is set, until it is set
     * back to false.
     */
    static boolean libraryMissing = false;

    @RealObject Equalizer equalizer;

    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        if (libraryMissing) throw new UnsupportedOperationException("Effect library not loaded");
        // The real constructor runs through Robolectric, so ShadowEqualizer keeps its normal
        // behaviour.
        Shadow.invokeConstructor(Equalizer.class, equalizer,
                ClassParameter.from(int.class, priority), ClassParameter.from(int.class, audioSession));
    }
}
