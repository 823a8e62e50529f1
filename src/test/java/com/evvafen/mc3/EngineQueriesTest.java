/*
 * Checks the static queries that the game's Java side answers for the engine, mostly against a
 * game started through AppProcess under Robolectric. Each test calls AppProcess.fresh() first. The
 * install-id test calls it again in the middle, then starts the game anew and expects the id and
 * the preferences written before to still be there. The network test sets the active network's
 * capabilities through Robolectric shadows and reads the answers after each change.
 */
package com.evvafen.mc3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.solsatra.android.ANMP.GloftM3HM.GLUtils.Device;
import com.solsatra.android.ANMP.GloftM3HM.GLUtils.SUtils;
import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;
import com.solsatra.glf.GL2JNILib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EngineQueriesTest {

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
    }

    @Test
    public void offensiveNamesAreThoseOfTheBadwordsArrayExactly() throws Exception {
        AppProcess.startGame();
        assertTrue(GloftM3HM.CheckOffensive("Idiot"));
        // Only whole names count as offensive: "Idiot" is one, but "Idiots", which merely contains
        // it, is not.
        assertFalse(GloftM3HM.CheckOffensive("Idiots"));
        assertFalse(GloftM3HM.CheckOffensive("Player_1"));
    }

    @Test
    public void firstRunOfTheDayIsTrueOncePerDay() throws Exception {
        Activity game = AppProcess.startGame().get();
        assertTrue(GloftM3HM.isFirstRunOfTheDay());
        // The first call marks the day as seen, so a second call on the same day answers false.
        assertFalse(GloftM3HM.isFirstRunOfTheDay());
        // Storing yesterday's day of year under FirstRunOfDay in ExpansionPrefs makes the next
        // call see a new day; on 1 January this stores 1 - 1 = 0.
        game.getSharedPreferences("ExpansionPrefs", 0).edit()
                .putLong("FirstRunOfDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1).commit();
        assertTrue("the next day", GloftM3HM.isFirstRunOfTheDay());
    }

    @Test
    public void wifiChecksFollowTheActiveNetworksTransport() throws Exception {
        AppProcess.startGame();
        ConnectivityManager network = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network gets capabilities with only the cellular transport: wifi alone
        // answers 0, while wifi-or-3G answers 1.
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), cellular);
        assertEquals(0, GloftM3HM.IsWifiEnabled());
        assertEquals(1, GloftM3HM.IsWifiOr3GEnabled());

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The cellular capabilities are replaced by wifi ones on the same active network.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        assertEquals(1, GloftM3HM.IsWifiEnabled());

        // With no active network info, wifi-or-3G is expected to answer 0, although the wifi
        // capabilities set above were never removed.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals("no network", 0, GloftM3HM.IsWifiOr3GEnabled());
    }

    @Test
    public void deviceLanguageNamesBrazilAndChineseOutsideChinaApart() {
        // Locale.setDefault changes the whole JVM, so the device locale is kept here and restored
        // in finally; otherwise later tests in the same run would see the last case's locale.
        Locale device = Locale.getDefault();
        try {
            // Each row is language, country and expected answer: pt_BR gives "br" rather than
            // "pt", zh_TW gives the country "TW", and zh_CN, pt_PT and it_IT give just the
            // language.
            String[][] cases = {{"pt", "BR", "br"}, {"pt", "PT", "pt"}, {"zh", "TW", "TW"}, {"zh", "CN", "zh"},
                {"it", "IT", "it"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                assertEquals(c[0] + "_" + c[1], c[2], GL2JNILib.getDeviceLanguage());
            }
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void installIdAndPreferencesOutliveTheProcess() throws Exception {
        AppProcess.startGame();
        String id = Device.getInstallId();
        // The id must be exactly 32 lowercase hex digits; the message shows the id if it is not.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        // Four value types go into the "engine" preferences, to be read back after the restart
        // below.
        SUtils.setPreference("b", true, "engine");
        SUtils.setPreference("i", 5, "engine");
        SUtils.setPreference("l", 7L, "engine");
        SUtils.setPreference("f", 1.5f, "engine");

        AppProcess.fresh();
        AppProcess.startGame();
        assertEquals(id, Device.getInstallId());
        assertTrue(SUtils.getPreferenceBoolean("b", false, "engine"));
        assertEquals(5, SUtils.getPreferenceInt("i", 0, "engine"));
        assertEquals(7L, SUtils.getPreferenceLong("l", 0, "engine"));
        // The float 1.5f comes back from getPreferenceString as "1.5", and the missing key "x"
        // yields the given default "none".
        assertEquals("1.5", SUtils.getPreferenceString("f", "engine"));
        assertEquals("none", SUtils.getPreferenceString("x", "none", "engine"));
    }

    @Test
    public void exitFinishesTheGameAndEndsItsProcess() throws Exception {
        Activity game = AppProcess.startGame().get();
        GloftM3HM.Exit();
        // The main looper is idled before the checks, so any work Exit left on the main thread has
        // run.
        ShadowLooper.idleMainLooper();
        assertTrue(game.isFinishing());
        // ShadowProcess records the kill of the current pid, so the test can check it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
