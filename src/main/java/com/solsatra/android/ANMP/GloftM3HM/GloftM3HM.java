/*
 * Runs the game inside the native GL activity and acts as the Java side that the native engine
 * calls back into. onCreate stores the activity in a static field, counts CPUs and checks for a
 * gyroscope, then builds a message handler and a filtered name-entry text box. onEngineStarted
 * later brings up billing, video and native start-up in a fixed order. Key presses, editor actions
 * and handler messages go to native methods, while the static methods answer engine queries from
 * the shared instance and cached statics. Most static helpers dereference instance, so onCreate
 * must run before any of them.
 */
package com.solsatra.android.ANMP.GloftM3HM;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftM3HM.GLUtils.Device;
import com.solsatra.android.ANMP.GloftM3HM.GLUtils.SUtils;
import com.solsatra.android.ANMP.GloftM3HM.iab.InAppBilling;
import com.solsatra.glf.GL2JNIActivity;
import com.solsatra.glf.GL2JNILib;
import com.evvafen.mc3.Gamepad;
import com.evvafen.mc3.Settings;
import com.evvafen.mc3.Storage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import video.MyVideoView;

public final class GloftM3HM extends GL2JNIActivity {
    private static final String TAG = "MC3";
    /**
     * Whitelist for the name box: if any inserted character is outside this set, the whole
     * insertion is dropped, not just that character.
     */
    private static final String NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_-";

    public static final String MAIN_OBB = "main.1120.com.solsatra.android.ANMP.GloftM3HM.obb";
    public static final String PATCH_OBB = "patch.11428.com.solsatra.android.ANMP.GloftM3HM.obb";


    /**
     * Set at the start of onCreate and never cleared; static callers that dereference it throw
     * NullPointerException before then.
     */
    public static GloftM3HM instance;
    /**
     * Filled once by readCpuInfo and always at least the runtime's processor count when
     * /proc/cpuinfo gives nothing.
     */
    private static int sProcessors;
    private static boolean sHasGyro;
    /**
     * Last reported open state, used only so isDeviceOpened logs on changes; starts false, so the
     * first closed reading logs nothing.
     */
    private static boolean sLastOpened;
    public EditText m_EditBox;
    public Handler viewHandler;

    public native void Init();

    public static native void nativeMC3Init();

    public static native boolean nativeTestReadObb(String str);

    public native boolean nativeonEditorAction(TextView view, int actionId, KeyEvent event);

    public native void nativeHandleKey(int keyCode);

    public native void nativeHideKeyboard();

    public native void nativeHandleMessage(Message message);

    public native boolean isGamePlay();

    public native boolean isLoading();

    public static native void pauseGame();

    public native void resumeGame();

    public static native void initGDRM();

    public static native void nativeNeedShowDisclaimer(int status);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instance, CPU count and gyroscope flag are filled before the superclass setup runs,
        // so any static getter called during it already sees them.
        instance = this;
        SUtils.setContext(this);

        readCpuInfo();
        SensorManager mgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sHasGyro = mgr != null && mgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;


        super.onCreate(savedInstanceState);

        viewHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages whose what is 3 or more reach native code; what values 0 to 2 are
                // dropped here.
                if (msg.what > 2) {
                    nativeHandleMessage(msg);
                }
            }
        };

        m_EditBox = new EditText(this) {

            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Consumes only the up event of the BACK key while the IME is open; it closes
                // editing natively with null arguments and hides the system bars.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                nativeonEditorAction(null, 0, null);
                hideSystemBars();
                return true;
            }

            @Override
            public boolean onPrivateIMECommand(String action, Bundle data) {
                // Matches by suffix so the keyboard-hidden notice reaches native code; the super
                // call still handles the command normally.
                if (action.endsWith("hideSoftInputView")) {
                    nativeHideKeyboard();
                }
                return super.onPrivateIMECommand(action, data);
            }
        };
        m_EditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideSystemBars();
                return nativeonEditorAction(v, actionId, event);
            }
        });
        // Two filters run in order: the length filter caps the text at 15 characters, and the
        // second filter returns an empty string to reject an insertion or null to keep it. Typing
        // "ab" is kept, while pasting "ab!" inserts nothing because '!' is not in NAME_CHARS.
        InputFilter[] filters = {new InputFilter.LengthFilter(15),

                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,

                                               Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            if (!NAME_CHARS.contains(source.charAt(i) + "")) {
                                return "";
                            }
                        }
                        return null;
                    }
                }};
        m_EditBox.setFilters(filters);
    }

    @Override
    protected void onLibraryLoaded() {
        Device.nativeInit();
    }

    @Override
    protected void onEngineStarted() {
        // Order matters here: the video zip path depends on gameDataDir, native Init runs before
        // the view is created, the logo is shown before native start-up, and nativeMC3Init comes
        // last.
        InAppBilling.init(this);
        MyVideoView.Init();
        MyVideoView.setZipLocation(gameDataDir() + "/" + GloftM3HM.PATCH_OBB);
        Init();
        GL2JNILib.createView();
        showLogoScreen();
        nativeMC3Init();
    }

    @Override
    protected void onGamePause() {
        pauseGame();
    }

    @Override
    protected void onGameResume() {
        resumeGame();
    }


    @Override
    public String gameDataDir() {
        return Storage.dataDir(this).getAbsolutePath();
    }

    @Override
    public void onBackPressed() {}

    public static boolean isGamePlayNow() {
        // UnsatisfiedLinkError is caught so a call made before the native method is bound returns
        // false instead of crashing.
        try {
            return instance != null && instance.isGamePlay();
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK, MENU and SELECT downs are only reported to Gamepad and consumed; the engine acts
        // on them in onKeyUp.
        if (isBack(keyCode)) {
            Gamepad.noteKey(event);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isBack(keyCode)) {
            // MENU passes through unchanged, while SELECT becomes BACK, so both SELECT and BACK
            // also hide the keyboard below.
            final int mappedKeyCode = keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
                    ? KeyEvent.KEYCODE_BACK : keyCode;
            // Native key handling runs on the GL thread, not the UI thread that delivered the
            // event.
            queueOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeHandleKey(mappedKeyCode);
                    if (mappedKeyCode == KeyEvent.KEYCODE_BACK) {
                        nativeHideKeyboard();
                    }
                }
            });

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private static boolean isBack(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    private static void readCpuInfo() {
        int processors = 0;
        try {
            // Counts lines that start with "processor", one per listed core; four such lines give
            // 4. The reader is closed on both the normal path and the error path.
            try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    } else if (line.startsWith("processor")) {
                        processors++;
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cpuinfo non leggibile");
        }
        // Zero covers both an unreadable file and a file with no matching lines; either way the
        // runtime's processor count is used.
        if (processors <= 0) {
            processors = Runtime.getRuntime().availableProcessors();
        }
        sProcessors = processors;
    }


    public static GloftM3HM getActivityContext() {
        return instance;
    }

    public static String getSDFolder() {
        // Needs instance, so this throws if called before onCreate.
        return instance.gameDataDir();
    }

    public static String getZipName() {
        return MAIN_OBB;

    }

    public static String getPatchFileLocation() {
        return PATCH_OBB;
    }

    public static boolean deleteOldData() {
        return false;
    }

    public static int getProcessorNum() {
        return sProcessors;
    }

    public static String getUserAgent() {
        return Device.getUserAgent();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + "_" + Build.MODEL;
    }

    public static String getDeviceFW() {
        return Build.VERSION.RELEASE;
    }

    public static String getIMEI() {
        return "";
    }

    public static String getHDIDFVd() {
        return "";
    }

    public static boolean hasGyroscope() {
        return sHasGyro;
    }

    /**
     * Like the other fixed device queries below, this returns a constant whatever the hardware;
     * only the gyroscope, opened-device and debug-property checks look at the real device.
     */
    public static boolean useGeneration0() {
        return false;
    }


    public static boolean useGeneration1() {
        return false;
    }

    public static boolean useGeneration2() {
        return false;
    }

    public static boolean isGyroSensibilityHigh() {
        return false;
    }

    public static boolean isGyroSensibilityLow() {
        return false;
    }

    public static boolean isGyroPendingToFix() {
        return false;
    }

    public static boolean ignoreGyroLowInc() {
        return false;
    }

    public static boolean isGyroInvertedX() {
        return false;
    }

    public static boolean isInvertedPitchYaw() {
        return false;
    }

    public static boolean isSwitchRollToYaw() {
        return false;
    }


    public static boolean mustSwapButtons() {
        return true;
    }

    public static boolean isXperiaPlay() {
        // True unless the system property named here reads exactly "1"; any other value, including
        // unset, counts as true.
        return !"1".equals(Settings.prop("debug.mc3.noxperia"));
    }


    public static boolean isDeviceOpened() {
        Configuration cfg = instance != null ? instance.getResources().getConfiguration() : null;
        // Open if Gamepad reports it, if the configuration says a hardware keyboard is not hidden,
        // or if the debug property reads "1"; a null instance skips only the configuration check.
        boolean playOpened = Gamepad.deviceOpened()
                || cfg != null && cfg.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
                || "1".equals(Settings.prop("debug.mc3.xperia"));
        if (playOpened != sLastOpened) {
            sLastOpened = playOpened;
            Log.i(TAG, "joypad: comandi dello Xperia Play " + (playOpened ? "accesi" : "spenti") + " nel motore");
        }
        return playOpened;
    }

    public static boolean isHTCDevice() {
        return false;
    }

    public static boolean isHTC_Nexus9() {
        return false;
    }


    public static boolean isHoneycombDevice() {
        return false;
    }

    public static boolean isIceCreamSandwich() {
        return true;
    }

    public static boolean isSamsung_I9250() {
        return false;
    }

    public static boolean isSamsung_I510() {
        return false;
    }

    public static boolean isSamsung_P7100() {
        return false;
    }

    public static boolean isAsus_TF201() {
        return false;
    }

    public static boolean slowResume() {
        return false;
    }

    public static boolean playLowDefVideo() {
        return false;
    }

    public static boolean isFirstRunOfTheDay() {
        // The day of the year runs from 1 to 366. Since the default 0 never matches, the
        // first call ever returns true. A stored 45 with today 45 returns false, and today 46
        // stores 46 and returns true. The same day number in a later year also counts as already
        // run.
        long today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SharedPreferences prefs = instance.getSharedPreferences("ExpansionPrefs", Context.MODE_PRIVATE);
        if (prefs.getLong("FirstRunOfDay", 0) == today) {
            return false;
        }
        prefs.edit().putLong("FirstRunOfDay", today).apply();
        return true;
    }

    public static int IsWifiEnabled() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : 0;
    }

    public static int IsWifiOr3GEnabled() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 0;
    }

    /**
     * Whether the active network uses the given transport.
     */
    private static boolean hasTransport(int transport) {
        ConnectivityManager cm = (ConnectivityManager)
                instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any null along the chain (no service, no active network, no capabilities) reports the
        // transport as absent, so both public Wi-Fi checks return 0.
        Network network = (cm == null) ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = (network != null) ? cm.getNetworkCapabilities(network) : null;
        return caps != null && caps.hasTransport(transport);
    }

    public static boolean CheckOffensive(String aName) {
        // Only the name is upper-cased, so list entries match only when written in upper case.
        // Equal length plus contains means the name must equal a word exactly: "BAD" matches a
        // list entry "BAD" but not "BADX".
        aName = aName.toUpperCase(Locale.ROOT);
        int badwordsId = instance.getResources().getIdentifier("badwords", "array", instance.getPackageName());
        // getIdentifier returns 0 when the array resource is not in the package, and then every
        // name passes.
        if (badwordsId == 0) {
            return false;
        }
        String[] forbidden = instance.getResources().getStringArray(badwordsId);
        for (String word : forbidden) {
            if (aName.length() == word.length() && aName.contains(word)) {
                return true;
            }
        }
        return false;
    }

    public static int IsAndroidOrientationAvailable() {
        return 1;
    }

    public static void SetAndroidOrientation(int iOrientation) {
    }

    public static int IsScreenLock() {
        return 0;
    }

    public static void Exit() {
        // Runs on the UI thread: it finishes the activity and then kills its own process, so
        // nothing after finish gets a chance to run later.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public static void moveToBackground() {
        instance.moveTaskToBack(true);
    }

    public static void showloading(int params) {
    }


    public static void hideloading() {
    }

    public static void hidelogoscreen() {
        Log.i(TAG, "hidelogoscreen");
        // Forwards to the superclass logo handling after logging; the matching show happens in
        // onEngineStarted.
        hideLogoScreen();
    }

    public static void ShowAlert(String title, String message, String nill) {
        // Alerts are only logged, and the third argument is ignored; no dialog is shown.
        Log.i(TAG, "alert: " + title + " / " + message);
    }

    public static void ShowToast() {
    }

    public static void showDisclaimer(int packageIndex) {
    }


    public static String GetDisclaimerLink(String packageName) {
        return "";
    }

    public static void showParentInfo(int iAnimationEnd) {
    }

    public static void showParentButton(int iAlignment) {
    }

    public static void hideParentButton() {
    }


    public static void showCantGoBackPopup(int iOption) {
    }

    public static void openBrowserLite(String url) {
        // Both the browser and URL-request paths only log their argument; nothing is opened or
        // sent.
        Log.d(TAG, "browser spento: " + url);
    }

    public static void sendURLRequest(String address) {
        Log.d(TAG, "richiesta spenta: " + address);
    }

    public static String getServerResponse() {
        // Matches hasServerResponse returning false, so callers that check first never read this
        // empty response.
        return "";
    }

    public static boolean hasServerResponse() {
        return false;
    }

    public static void processServerResponse(String name) {
    }


}
