package com.talrolio.engine.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talrolio.quellfree.QuellFree;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// Test helper: runs libActivity as the launcher starts it, and reads what reached the engine stand-in
public class RunningEngine {

    // Launches the launcher activity and takes the libActivity that it starts through create,
    // start, resume and window focus, so the GL view and the overlay layout exist.
    public static ActivityController<libActivity> start() {
        QuellFree launcher = Robolectric.buildActivity(QuellFree.class).setup().get();
        // This is the intent that the launcher passed to startActivity during its setup, recorded
        // by Robolectric rather than acted on.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        ActivityController<libActivity> controller = Robolectric.buildActivity(libActivity.class, started);
        controller.setup().windowFocusChanged(true);
        return controller;
    }

    // The lines that the engine stand-in has written so far.
    public static List<String> lines() {
        List<String> lines = new ArrayList<>();
        // Each call builds a new list, so the caller gets a snapshot, and lines logged later are
        // not in it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) lines.add(item.msg);
        return lines;
    }

    // Runs the main looper until the engine has written the line (calls on the render thread
    // reach it a little later), or fails after five seconds.
    public static void awaitLine(String line) {
        long end = System.currentTimeMillis() + 5000;
        // Only an exact match with a whole message counts; a line that merely contains the text
        // does not.
        while (!lines().contains(line)) {
            if (System.currentTimeMillis() > end) fail("engine never got " + line + ", got " + lines());
            // Idling the looper lets the calls that the engine posts to the main thread run before
            // the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }
}
