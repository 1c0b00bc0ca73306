/*
 * Checks that game-controller input reaches the engine: gamepad keys, stick axes, controller
 * counts and the Xperia model queries. Key and motion events are dispatched straight to the
 * surface view. Axis values are only sent on the activity's update. Connection changes are pushed
 * through the system's device-listener message by reflection, after which the main looper is
 * idled.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManagerGlobal;
import android.os.Build;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputManagerTest {

    @Test
    public void gameKeysReachTheEngineOtherKeysDoNot() {
        EngineGLSurfaceView view = RunningEngine.start().get().getSurfaceView();
        for (int code : new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_A }) {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // KEYCODE_BUTTON_A, 96, must reach the engine pressed and then released, while the letter
        // key A, 29, must not reach it at all.
        int down = RunningEngine.lines().indexOf("nativeControllerKey(96, true)");
        assertTrue(down >= 0 && RunningEngine.lines().indexOf("nativeControllerKey(96, false)") > down);
        assertFalse(RunningEngine.lines().contains("nativeControllerKey(29, true)"));
    }

    @Test
    public void stickReachesTheEngineOnceOnUpdateAndIsLetGoOnPause() {
        ActivityController<libActivity> controller = RunningEngine.start();
        libActivity activity = controller.get();
        move(activity, InputDevice.SOURCE_JOYSTICK, 0.5f);
        // A mouse's position is not a stick.
        move(activity, InputDevice.SOURCE_MOUSE, 0.3f);
        activity.update();
        activity.update();
        // One stick move gives a single axis line across two updates, and the mouse move adds
        // none.
        assertEquals(Collections.singletonList("nativeControllerAxis(0, 0.50)"), axisLines());
        controller.pause();
        activity.update();
        // Pausing lets the stick go, so the next update sends axis 0 back at 0.00 as the second
        // axis line.
        assertEquals("nativeControllerAxis(0, 0.00)", axisLines().get(1));
    }

    @Test
    public void controllerConnectedAndDisconnectedReachesTheEngine() {
        android.hardware.input.InputManager system = RunningEngine.start().get().getSystemService(android.hardware.input.InputManager.class);
        // At start, with no controller attached, a count of 0 is sent.
        assertTrue(RunningEngine.lines().contains("nativeControllerCount(0)"));
        shadowOf(system).addInputDevice(InputDeviceBuilder.newBuilder().setId(7)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        // The device is added first, so it already exists when the listeners are told about it.
        notifyListeners(1, 7);
        RunningEngine.awaitLine("nativeControllerCount(1)");
        shadowOf(system).removeInputDevice(7);
        notifyListeners(2, 7);
        // A count of 0 recorded after the count of 1 shows the removal was counted.
        assertTrue(RunningEngine.lines().lastIndexOf("nativeControllerCount(0)") > RunningEngine.lines().indexOf("nativeControllerCount(1)"));
    }

    @Test
    public void xperiaQueriesFollowTheModel() {
        // Each case gives a model name, then the expected isXperia answer and the expected
        // swapped-keys answer.
        String[][] cases = { { "R800x", "true", "false" }, { "SO-01D", "true", "true" }, { "Pixel 8", "false", "false" } };
        for (String[] c : cases) {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", c[0]);
            // MODEL is a static final field, so it is set by reflection; joining both booleans as
            // text lets one assertion check them, with the model as its message.
            assertEquals(c[0], c[1] + c[2], libActivity.isXperia() + "" + libActivity.xperiaAreXOkeysSwapped());
        }
    }

    private static void move(libActivity activity, int source, float x) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        // Builds a one-pointer move with only the X axis set and the given input source,
        // dispatched the way a real stick or mouse event arrives.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
            new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 0, 0, source, 0);
        activity.getSurfaceView().dispatchGenericMotionEvent(event);
    }

    private static List<String> axisLines() {
        List<String> lines = new ArrayList<>(RunningEngine.lines());
        // Keeps only the axis lines, in order, from a copy so the recorded list is left untouched.
        lines.removeIf(line -> !line.startsWith("nativeControllerAxis"));
        return lines;
    }

    // The system's part: it tells the registered listeners that a device was added (1) or removed (2).
    private static void notifyListeners(int what, int deviceId) {
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
            ClassParameter.from(int.class, what), ClassParameter.from(int.class, deviceId));
        // Idling the main looper runs any callbacks the message posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
