/*
 * Runs the game activity under Robolectric and checks what reaches the engine through the calls
 * recorded in the log, read with AppProcess.logged and waitFor. The tests cover startup and the
 * logo, the intro and its skip, the menu mark that opens the save screen, touches, keys and a
 * controller, the name box, gyroscope data across pause and resume, and stored settings. The input
 * checks call frames() before they read the log, and they expect the engine's input calls to
 * appear there. Each test starts from AppProcess.fresh(), and most open the game with
 * AppProcess.startGame().
 */
package com.evvafen.mc3;

import static com.evvafen.mc3.AppProcess.find;
import static com.evvafen.mc3.AppProcess.frames;
import static com.evvafen.mc3.AppProcess.logged;
import static com.evvafen.mc3.AppProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;
import com.solsatra.glf.GL2JNIActivity;
import com.solsatra.glf.GL2JNILib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
    }

    /**
     * Builds a KeyEvent with down and event time 0, repeat 0, meta state 0, device id 7, scan code
     * 0, flags 0 and the given source.
     */
    private static KeyEvent key(int action, int code, int source) {
        return new KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, source);
    }

    @Test
    public void gameStartsTheEngineAndRunsFramesUntilTheMenu() throws Exception {
        GloftM3HM game = AppProcess.startGame().get();
        // Each string is the start of an engine call that startup must have logged; the last one
        // expects the GL view to be resized to 800 by 480.
        for (String call : new String[] {"Device.nativeInit()", "GL2JNILib.init()", "GL2JNILib.setPaths(",
                "InAppBilling.nativeInit(", "MyVideoView.Init()", "GloftM3HM.Init()",
                "GloftM3HM.nativeMC3Init()", "GL2JNILib.initGL()", "GL2JNILib.resize(800, 480)"})
            assertTrue(call, logged("Engine", call));
        assertTrue(logged("GLF", "contesto GLES 2 principale + 1 extra"));
        // No intro in the data folder: the logo alone, until the engine's hidelogoscreen.
        assertTrue(logged("GLF", "non trovato, solo il logo"));
        assertNotNull(find(game.getWindow().getDecorView(), ImageView.class));
        // Three seconds of main-looper time let the logo's removal run; afterwards no ImageView is
        // left and the Signature mark is shown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(logged("GLF", "logo Solsatra tolto"));
        assertNull(find(game.getWindow().getDecorView(), ImageView.class));
        assertNotNull(find(game.getWindow().getDecorView(), Signature.class));
    }

    @Test
    public void introPlaysFromThePatchObbAndATapSkipsIt() throws Exception {
        // A patch OBB holding the intro video, plus a media info provider that gives every source
        // a 4000 ms duration and no preparation delay, so the intro would last four seconds unless
        // skipped.
        AppProcess.writePatchObb("LOGO_Solsatra_320x480.mp4", "video");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        GloftM3HM game = AppProcess.openGame().get();
        assertNotNull(find(game.getWindow().getDecorView(), TextureView.class));
        // At most the frame that the render thread was already waiting for, then none until the end.
        Thread.sleep(300);
        // The wait is real time, not looper time, because frames come from the render thread.
        assertFalse(logged("Engine", "GL2JNILib.step() frame 2"));
        ((View) find(game.getWindow().getDecorView(), TextureView.class).getParent()).performClick();
        // Clicking the TextureView's parent is the tap that skips the intro; waitFor then blocks
        // until frame 2 is logged.
        assertTrue(logged("GLF", "intro Solsatra saltata"));
        waitFor("Engine", "GL2JNILib.step() frame 2");
    }

    @Test
    public void theMarkFollowsTheMenuAndOpensTheSaveScreen() throws Exception {
        ActivityController<GloftM3HM> first = AppProcess.startGame();
        // One second of looper time before the system-style teardown, so the first activity is
        // fully running when it is destroyed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The system destroys the game activity with the menu open, and a new one opens the menu.
        first.pause().stop().destroy();
        GloftM3HM game = Robolectric.buildActivity(GloftM3HM.class, first.getIntent()).setup().get();
        // Signature.onMenu is static and is called after the new activity exists; the test expects
        // the new activity to show the mark.
        Signature.onMenu(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Signature mark = find(game.getWindow().getDecorView(), Signature.class);
        // A click on the mark must start SaveActivity from the game activity.
        mark.performClick();
        assertEquals(SaveActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        Signature.onMenu(false);
        // After onMenu(false), one second of looper time must remove the mark from the view tree.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(find(game.getWindow().getDecorView(), Signature.class));
    }

    @Test
    public void touchesAndKeysReachTheEngineButNotTheVolume() throws Exception {
        GloftM3HM game = AppProcess.startGame().get();
        // The touch goes straight to the GL view held in the static GL2JNIActivity.glView; the
        // down at (100, 200) is expected as touchEvent(1, 100, 200, 0).
        GL2JNIActivity.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, InputDevice.SOURCE_KEYBOARD)));
        // Volume up is not consumed, and as checked below it never reaches keyboardEvent.
        assertFalse(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, InputDevice.SOURCE_KEYBOARD)));
        // SELECT is the engine's BACK, when released.
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT, InputDevice.SOURCE_KEYBOARD)));
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_SELECT, InputDevice.SOURCE_KEYBOARD)));
        frames();
        assertTrue(logged("Engine", "GL2JNILib.touchEvent(1, 100, 200, 0)"));
        assertTrue(logged("Engine", "GL2JNILib.keyboardEvent(" + KeyEvent.KEYCODE_W + ", true)"));
        assertFalse(logged("Engine", "GL2JNILib.keyboardEvent(" + KeyEvent.KEYCODE_VOLUME_UP));
        // The released SELECT shows up as nativeHandleKey with KEYCODE_BACK, along with
        // nativeHideKeyboard.
        assertTrue(logged("Engine", "GloftM3HM.nativeHandleKey(" + KeyEvent.KEYCODE_BACK + ")"));
        assertTrue(logged("Engine", "GloftM3HM.nativeHideKeyboard()"));
    }

    @Test
    public void nameBoxKeepsFifteenAllowedCharactersAndHandsOnItsAction() throws Exception {
        EditText box = AppProcess.startGame().get().m_EditBox;
        box.setText("Player_1");
        // Disallowed characters are dropped, so appending "!" leaves "Player_1".
        box.append("!");
        assertEquals("Player_1", box.getText().toString());
        // Input is cut to 15 characters: the 26 letters a to z keep only a to o.
        box.setText("abcdefghijklmnopqrstuvwxyz");
        assertEquals("abcdefghijklmno", box.getText().toString());
        // The Done action must reach the engine through nativeonEditorAction.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(logged("Engine", "GloftM3HM.nativeonEditorAction("));
    }

    @Test
    public void aControllerPlaysAsTheBuiltInPadUntilTheScreenIsTouched() throws Exception {
        GloftM3HM game = AppProcess.startGame().get();
        // A W from a keyboard is not taken by Gamepad.onKey and opens no device.
        assertFalse(Gamepad.onKey(KeyEvent.KEYCODE_W,
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, InputDevice.SOURCE_KEYBOARD), true));
        assertFalse(GloftM3HM.isDeviceOpened());

        // BUTTON_A from a gamepad source is consumed, and after frames it is logged as a
        // DPAD_CENTER press.
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD)));
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
        stick.setAxisValue(MotionEvent.AXIS_X, 0.8f);
        // A joystick move of one pointer with AXIS_X at 0.8 and Y left at 0 is expected as the
        // left stick at (0.800, 0.000), and it opens the device.
        assertTrue(game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {stick},
                0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        assertTrue(GloftM3HM.isDeviceOpened());
        frames();
        assertTrue(logged("Engine", "GL2JNILib.keyboardEvent(" + KeyEvent.KEYCODE_DPAD_CENTER + ", true)"));
        assertTrue(logged("Engine", "GL2JNILib.nativeSetTouchPadDTLeft(0.800, 0.000, 0)"));

        // Any touch on the GL view closes the device again, so play goes back to the screen.
        GL2JNIActivity.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(GloftM3HM.isDeviceOpened());
    }

    @Test
    public void motionSensorsReachTheEngineWhileWantedAndNotPaused() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyro);
        ActivityController<GloftM3HM> game = AppProcess.startGame();

        // The engine asks for the gyroscope and calibrates it at rest.
        GL2JNILib.enableGyroscope(true, 50);
        GL2JNILib.setCalibratingGyro(true);
        // While calibrating, the sample (0.1, 0.1, 0.1) becomes the rest offset, so the engine
        // gets zeros for it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.1f, 0.1f, 0.1f}).build());
        GL2JNILib.setCalibratingGyro(false);
        frames();
        assertTrue(logged("Engine", "GL2JNILib.gyroscopeEvent(0.000, 0.000, 0.000)"));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.6f, 0.1f, 0.1f}).build());
        frames();
        // The next sample, 0.6 on x, is offset by the 0.1 taken at rest: 0.6 - 0.1 = 0.500, with y
        // and z at 0.
        assertTrue(logged("Engine", "GL2JNILib.gyroscopeEvent(0.500, 0.000, 0.000)"));
        // After the reset the offset is gone, and the raw 0.7, 0.1, 0.1 pass unchanged.
        GL2JNILib.resetGyroCalibration();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.7f, 0.1f, 0.1f}).build());
        frames();
        assertTrue(logged("Engine", "GL2JNILib.gyroscopeEvent(0.700, 0.100, 0.100)"));

        game.pause();
        // Pausing must remove the gyroscope listener, and resuming must register exactly one
        // again.
        assertTrue(sensors.getListeners().isEmpty());
        game.resume();
        assertEquals(1, sensors.getListeners().size());
        GL2JNILib.enableGyroscope(false, 50);
        // Disabling the gyroscope removes the listener even while the game is resumed.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void storedSettingsShapeTheGlView() throws Exception {
        // The settings are stored before the game starts, so the GL view is built from them; the
        // test expects a 60 fps limit and 0 samples in the log.
        Settings.save(RuntimeEnvironment.getApplication(), Settings.HIGH, false, 60, false, true, true);
        AppProcess.startGame();
        assertTrue(logged("GLF", "limite fps: 60"));
        assertTrue(logged("GLF", "samples 0 (il motore chiedeva"));
    }
}
