/*
 * Lets a game controller play as the game pad that the engine knows from the phone that had one
 * built in: buttons and D-pad become that pad's keys, the left stick its left touch pad (move) and
 * the right stick its right touch pad (aim). Input arrives on the UI thread and reaches the engine
 * on the GL thread, in onFrame. While a controller is in use deviceOpened is true, which turns the
 * pad's controls on in the engine; a touch on the screen hands the game back to the touch controls
 * until the controller is used again.
 */
package com.evvafen.mc3;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.glf.GL2JNILib;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Controller di gioco, giocato come il game pad integrato che il motore conosce. */
public final class Gamepad {

    private static final String TAG = "MC3";

    /** Sticks inside this radius count as centred; triggers count as pressed past half. */
    private static final float DEAD_ZONE = 0.2f;
    private static final float TRIGGER = 0.5f;

    /** Controller key, then the built-in pad's key that the engine receives for it. */
    private static final int[][] KEYS = {
        {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER},   // cross
        {KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK},          // circle
        {KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_X},      // square
        {KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Y},      // triangle
        {KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L1},
        {KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_L1},
        {KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R1},
        {KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_R1},
        {KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_START},
        {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP},
        {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN},
        {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT},
        {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT},
        {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER},
    };

    /** Pad keys for the engine, {key, 1 down or 0 up}, taken by onFrame on the GL thread. */
    private static final ConcurrentLinkedQueue<int[]> sKeys = new ConcurrentLinkedQueue<>();

    /** Latest stick positions, and whether each was last handed on as moved. */
    private static volatile float sLeftX, sLeftY, sRightX, sRightY;
    private static boolean sLeftSent, sRightSent;

    /** Hat and trigger keys held down by the last motion: up, down, left, right, L1, R1. */
    private static final boolean[] sAxisKeys = new boolean[6];
    private static final int[] AXIS_KEYS = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_R1};

    /** Whether a controller plays, and which one. */
    private static volatile boolean sInUse;
    private static volatile int sDevice;

    private static final InputManager.InputDeviceListener DEVICES =
            new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) {}

        @Override public void onInputDeviceChanged(int id) {}

        @Override public void onInputDeviceRemoved(int id) {
            if (sInUse && id == sDevice) {
                Log.i(TAG, "joypad: controller scollegato");
                sInUse = false;
            }
        }
    };

    private Gamepad() {}

    /** Follows the controllers of the game activity: one unplugged while in use stops playing. */
    public static void attach(Activity activity) {
        InputManager input = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        if (input != null) input.registerInputDeviceListener(DEVICES, null);
    }

    /** A key from a controller becomes the pad's key; true when it is consumed. */
    public static boolean onKey(int keyCode, KeyEvent event, boolean down) {
        if (!isController(event.getSource())) return false;
        for (int[] key : KEYS) {
            if (key[0] != keyCode) continue;
            use(event.getDeviceId());
            // Held keys repeat their down: the engine gets one down and one up.
            if (event.getRepeatCount() == 0) sKeys.add(new int[] {key[1], down ? 1 : 0});
            return true;
        }
        return false;
    }

    /** A controller key that the game activity hands to the engine itself (BACK, MENU, SELECT). */
    public static void noteKey(KeyEvent event) {
        if (isController(event.getSource())) use(event.getDeviceId());
    }

    /** Sticks, hat and triggers of a controller; true when it is consumed. */
    public static boolean onMotion(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        sLeftX = centred(event.getAxisValue(MotionEvent.AXIS_X));
        sLeftY = centred(event.getAxisValue(MotionEvent.AXIS_Y));
        sRightX = centred(event.getAxisValue(MotionEvent.AXIS_Z));
        sRightY = centred(event.getAxisValue(MotionEvent.AXIS_RZ));
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        boolean[] held = {hatY < -TRIGGER, hatY > TRIGGER, hatX < -TRIGGER, hatX > TRIGGER,
            Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_BRAKE)) > TRIGGER,
            Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_GAS)) > TRIGGER};
        boolean moved = sLeftX != 0 || sLeftY != 0 || sRightX != 0 || sRightY != 0;
        synchronized (sAxisKeys) {
            for (int i = 0; i < held.length; i++) {
                moved |= held[i];
                if (held[i] != sAxisKeys[i]) {
                    sAxisKeys[i] = held[i];
                    sKeys.add(new int[] {AXIS_KEYS[i], held[i] ? 1 : 0});
                }
            }
        }
        if (moved) use(event.getDeviceId());
        return true;
    }

    /** Every touch on the game's screen: the touch controls play again. */
    public static void onTouch(MotionEvent event) {
        if (sInUse && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Log.i(TAG, "joypad: tocco sullo schermo, comandi touch");
            sInUse = false;
        }
    }

    /** Whether a controller plays, so that the engine turns on the pad's controls. */
    public static boolean deviceOpened() {
        return sInUse;
    }

    /** Once a frame, on the GL thread: the keys and the sticks since the last frame. */
    public static void onFrame() {
        for (int[] key; (key = sKeys.poll()) != null; )
            GL2JNILib.keyboardEvent(key[0], key[1] != 0);
        // A stick away from the centre moves every frame; back at the centre it stops once.
        float x = sLeftX, y = sLeftY;
        if (x != 0 || y != 0 || sLeftSent) {
            GL2JNILib.nativeSetTouchPadDTLeft(x, y, 0);
            sLeftSent = x != 0 || y != 0;
        }
        x = sRightX;
        y = sRightY;
        if (x != 0 || y != 0 || sRightSent) {
            GL2JNILib.nativeSetTouchPadDT(x, y, 1);
            sRightSent = x != 0 || y != 0;
        }
    }

    private static boolean isController(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static float centred(float value) {
        return Math.abs(value) < DEAD_ZONE ? 0 : value;
    }

    private static void use(int device) {
        if (!sInUse) Log.i(TAG, "joypad: controller " + device + " in uso");
        sDevice = device;
        sInUse = true;
    }
}
