/*
 * Keeps the latest stick, hat and trigger values from controller motion events in axisValues_, and
 * each poll() passes to native code only those that differ from sentValues_, the values it last
 * sent. Game keys skip this buffering and go straight from keyDown and keyUp. The device listener
 * recounts controllers on each add or remove. setup() sends the first count; without it, native
 * code hears none until a device comes or goes.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

/**
 * Game controllers: gamepad and D-pad keys go to native code as they arrive, stick, hat and
 * trigger values are kept and handed over on poll() when they changed, and native code hears the
 * number of connected controllers at setup and whenever a device is added or removed.
 */
public class InputManager {

    // The axes native code reads: left stick, right stick, hat and triggers.
    private static final int[] AXES = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
        MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER };

    /**
     * Both arrays start at zero, so nothing is sent until an axis leaves zero; index i of each
     * holds the value of AXES[i].
     */
    private final float[] axisValues_ = new float[AXES.length];
    private final float[] sentValues_ = new float[AXES.length];

    private android.hardware.input.InputManager deviceManager_;

    /**
     * Registered with a null handler, so its callbacks run on the looper of the thread that calls
     * resume(). A changed device is not recounted.
     */
    private android.hardware.input.InputManager.InputDeviceListener deviceListener_ =
        new android.hardware.input.InputManager.InputDeviceListener() {
            public void onInputDeviceAdded(int deviceId) { nativeControllerCount(countControllers()); }
            public void onInputDeviceRemoved(int deviceId) { nativeControllerCount(countControllers()); }
            public void onInputDeviceChanged(int deviceId) { }
        };

    public InputManager(Context context, libActivity activity) {
        deviceManager_ = (android.hardware.input.InputManager) context.getSystemService(Context.INPUT_SERVICE);
    }

    public void setup() {
        nativeControllerCount(countControllers());
        resume();
    }

    public void pause() {
        // While the listener is unregistered, devices that come or go are not counted, and
        // resume() registers it again without sending a count.
        deviceManager_.unregisterInputDeviceListener(deviceListener_);
        // Held sticks and triggers are let go, so the next poll hands zeros to native code.
        Arrays.fill(axisValues_, 0);
    }

    public void resume() {
        deviceManager_.registerInputDeviceListener(deviceListener_, null);
    }

    public void close() {
        deviceManager_.unregisterInputDeviceListener(deviceListener_);
    }

    public void poll() {
        for (int i = 0; i < AXES.length; ++i) {
            // Example: a trigger pressed to 0.5 and held sends 0.5 on the first poll, then nothing
            // until it moves.
            if (axisValues_[i] != sentValues_[i]) {
                sentValues_[i] = axisValues_[i];
                nativeControllerAxis(AXES[i], axisValues_[i]);
            }
        }
    }

    public void handleControllerEvent(MotionEvent event) {
        if (isController(event.getSource())) {
            // All eight axes are taken from the event's current values; an axis the device lacks
            // reads 0.
            for (int i = 0; i < AXES.length; ++i)
                axisValues_[i] = event.getAxisValue(AXES[i]);
        }
    }

    // Other keys, back among them, are left to the view and the activity.
    public void keyDown(int keyCode, KeyEvent event) {
        if (isGameKey(keyCode))
            nativeControllerKey(keyCode, true);
    }

    public void keyUp(int keyCode, KeyEvent event) {
        if (isGameKey(keyCode))
            nativeControllerKey(keyCode, false);
    }

    // Sony Xperia Play models.
    public static boolean isXperia() {
        return Arrays.asList("R800a", "R800i", "R800at", "R800x", "SO-01D").contains(Build.MODEL);
    }

    // The Japanese model, where circle confirms and cross cancels.
    public static boolean xperiaAreXOkeysSwapped() {
        return "SO-01D".equals(Build.MODEL);
    }

    private static boolean isGameKey(int keyCode) {
        // KEYCODE_DPAD_UP to KEYCODE_DPAD_CENTER are consecutive codes for up, down, left, right
        // and center.
        return KeyEvent.isGamepadButton(keyCode)
            || (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static boolean isController(int source) {
        // A keyboard shares the button class bit with SOURCE_GAMEPAD, so every bit of the constant
        // must be present, not just any of them.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static int countControllers() {
        int count = 0;
        for (int id : InputDevice.getDeviceIds()) {
            if (isController(InputDevice.getDevice(id).getSources()))
                ++count;
        }
        return count;
    }

    private native void nativeControllerCount(int count);
    private native void nativeControllerKey(int keyCode, boolean down);
    private native void nativeControllerAxis(int axis, float value);
}
