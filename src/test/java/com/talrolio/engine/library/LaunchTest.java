/*
 * Checks that the launcher brings up the engine activity, which passes its flags to the engine and
 * attaches both the surface view and the overlay layout.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsEngineActivityThatReachesEngineAndBuildsItsViews() {
        libActivity activity = RunningEngine.start().get();

        // The launcher sends an empty ANDROID_FLAGS extra, which is why both flag lines below are
        // empty.
        assertEquals("", activity.getIntent().getStringExtra("ANDROID_FLAGS"));
        // the empty start, then the launcher's flags
        assertEquals(Arrays.asList("nativeInit", "nativePassFlags()", "nativePassFlags()"), RunningEngine.lines().subList(0, 3));
        // Having a parent shows that each view was added to the activity's window.
        assertNotNull(activity.getSurfaceView().getParent());
        assertNotNull(activity.getRelativeParentLayout().getParent());
    }
}
