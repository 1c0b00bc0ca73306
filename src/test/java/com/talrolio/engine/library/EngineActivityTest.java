/*
 * Drives the activity's life, render loop, touches, fullscreen flags, orientation sensor and
 * uncaught-exception log. Each test checks that these reach the engine through the lines
 * RunningEngine records. The renderer's GL callbacks are called by hand on the test thread.
 * Main-looper time is advanced explicitly wherever the activity posts work to the UI thread.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EngineActivityTest {

    @Test
    public void lifeReachesEngineAndBackAndExitFinish() {
        ActivityController<libActivity> controller = RunningEngine.start();
        libActivity activity = controller.get();
        // nativeResume is awaited rather than checked, since it may be printed after start
        // returns.
        RunningEngine.awaitLine("nativeResume");

        controller.pause();
        RunningEngine.awaitLine("nativePause");
        // the engine handles neither back nor the menu: the activity does
        assertTrue(activity.onCreateOptionsMenu(null));
        // The engine still sees the press as nativeHandleBack, yet it is the activity that
        // finishes itself.
        activity.onBackPressed();
        assertTrue(RunningEngine.lines().contains("nativeHandleBack"));
        assertTrue(activity.isFinishing());

        controller.destroy();
        // nativeDone must be the very last line, so nothing reaches the engine after destroy.
        assertEquals("nativeDone", RunningEngine.lines().get(RunningEngine.lines().size() - 1));
    }

    @Test
    public void renderLoopReachesEngineCapsFramesAndExitsOnNextUpdate() {
        libActivity activity = RunningEngine.start().get();
        EngineGLRenderer renderer = activity.getSurfaceView().GetRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        // Surface creation clears the screen, and the resize passes width and height first; its
        // third argument is not checked.
        assertTrue(RunningEngine.lines().contains("nativeClear"));
        assertTrue(RunningEngine.lines().get(RunningEngine.lines().size() - 1).startsWith("nativeResize(640, 480, "));

        // at 20 frames a second, a frame drawn right after an update waits about 50 - 3 ms
        libActivity.setFrameRateLock(20);
        activity.update();
        // Wall-clock time is measured because the wait is real time on this thread, which the
        // looper clock would not show.
        long start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        // 40 ms leaves slack below the expected 47 ms for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 40);
        assertTrue(RunningEngine.lines().contains("nativeRender"));
        // The lock is set through a static call, so it is reset before the test moves on.
        libActivity.setFrameRateLock(0);

        // exitGame alone does not finish the activity; the next drawn frame does, and it also
        // drops the surface view.
        libActivity.exitGame();
        assertFalse(activity.isFinishing());
        renderer.onDrawFrame(null);
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.getSurfaceView());
    }

    @Test
    public void touchesReachEngineSlotsAndCodes() {
        View view = RunningEngine.start().get().getSurfaceView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 11, 21, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 11, 21, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 12, 22, 0));
        // The second number is the MotionEvent action code: 0 for down, 2 for move, 1 for up. The
        // cancel, code 3, falls between move and up, so its absence from these last three lines
        // shows it sends nothing.
        assertEquals(java.util.Arrays.asList("nativeOnTouch(1, 0, 10.0, 20.0)", "nativeOnTouch(1, 2, 11.0, 21.0)", "nativeOnTouch(1, 1, 12.0, 22.0)"),
                RunningEngine.lines().subList(RunningEngine.lines().size() - 3, RunningEngine.lines().size()));
    }

    @Test
    public void fullscreenIsImmersiveAndAskedBackOnTheUiTimer() {
        View view = RunningEngine.start().get().getSurfaceView();
        // Sticky immersive mode with the navigation bar hidden is what the activity sets on its
        // view at start.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(immersive, view.getSystemUiVisibility());

        view.setSystemUiVisibility(0);
        libActivity.systemChangeToFullscreenImmersive();
        // The flags are not restored at once; the activity asks for them again on a timer, which
        // half a second of looper time runs.
        assertEquals(0, view.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(immersive, view.getSystemUiVisibility());
    }

    @Test
    public void orientationChangeReachesEngineAsDegrees() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // The accelerometer is added before the engine starts, so it already exists when the
        // activity looks for sensors.
        RunningEngine.start();

        // the device stood on its right side: gravity along x
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        assertTrue(RunningEngine.lines().contains("nativeSetOrientationDegrees(270)"));
    }

    @Test
    public void exceptionEscapingAThreadIsLoggedWithItsMessageAndThread() throws Exception {
        RunningEngine.start();
        // The thread has no handler of its own, so the exception reaches the handler set while
        // starting the engine; its log line carries both the message and the thread's name.
        Thread loader = new Thread(() -> { throw new IllegalStateException("level file broken"); }, "loader");
        loader.start();
        // join makes sure the handler has run before the log is read.
        loader.join();
        assertEquals("Received exception 'level file broken' from thread loader",
                ShadowLog.getLogsForTag("TalroLio UncaughtExceptionHandler").get(0).msg);
    }
}
