/*
 * Robolectric tests of SaveActivity, the screen that summarises, exports and imports the game's
 * SaveGame.bin and CheckPoint.bin in the app's data directory. save() builds synthetic save bytes.
 * pick() plays the system picker by writing the chosen files to a temporary folder and handing
 * back their file URIs as ClipData, and downloads() lists the exported copies. The import tests
 * set the ActivityManager's process list to make the game look running or closed, then idle the
 * main looper so that SaveActivity's later steps run. The last test calls checkSave and tailNote
 * directly.
 */
package com.evvafen.mc3;

import static com.evvafen.mc3.AppProcess.text;
import static com.evvafen.mc3.AppProcess.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); pick and status act on it, so open must run first.
     */
    private Activity screen;

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
    }

    /** A save: version 68, and the identifier at its end when tail is true. */
    static byte[] save(int size, boolean tail) {
        byte[] save = new byte[size];
        // Only the first byte is set, and the rest stays zero, so the four-byte header reads as 68
        // when taken low byte first.
        save[0] = 68;
        byte[] id = "00:47:19:17:05:22".getBytes(StandardCharsets.US_ASCII);
        if (tail) {
            // The identifier is 17 ASCII bytes. For size 300, the length byte 17 goes at index
            // 281, index 282 stays zero, and the identifier fills indexes 283 to 299.
            save[size - id.length - 2] = (byte) id.length;
            System.arraycopy(id, 0, save, size - id.length, id.length);
        }
        return save;
    }

    private File game(String name) {
        // The game's files sit directly in the app's data directory, not in its files directory.
        return new File(app.getDataDir(), name);
    }

    private void open() {
        // Runs SaveActivity through create, start and resume, so its summary of the files on disk
        // is already in the views.
        screen = Robolectric.buildActivity(SaveActivity.class).setup().get();
    }

    /** The player picks these files (name, bytes, ...) in the system's picker. */
    private void pick(Object... files) throws Exception {
        // The import button must start ACTION_OPEN_DOCUMENT for a result; the test takes that
        // request and answers it itself.
        text(screen.getWindow().getDecorView(), "Import SaveGame.bin").performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File dir = Files.createTempDirectory("picked").toFile();
        ClipData clip = null;
        // Arguments alternate between name and bytes. The first file creates the ClipData and
        // later files are added to it, so even a single pick arrives as ClipData rather than as
        // the intent's data URI.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(dir, (String) files[i]);
            Files.write(file.toPath(), (byte[]) files[i + 1]);
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (clip == null) clip = new ClipData("picked", new String[] {"*/*"}, item);
            else clip.addItem(item);
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers RESULT_OK for the very intent that was started, as the picker would.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
    }

    private String status() {
        // Returns all the text in the screen's view tree, so the assertions look for substrings.
        return texts(screen.getWindow().getDecorView());
    }

    /** The copies in Download/ModernCombat3Revived/Saves: name without its time, and size. */
    private List<String> downloads() throws Exception {
        List<String> copies = new ArrayList<>();
        // The regex drops a dash, eight digits, a dash and six digits from each name, so
        // SaveGame-12345678-123456.bin becomes SaveGame.bin and the expectations don't depend on
        // the clock.
        for (Map.Entry<String, byte[]> copy : AppProcess.downloads("Download/ModernCombat3Revived/Saves").entrySet())
            copies.add(copy.getKey().replaceAll("-\\d{8}-\\d{6}", "") + " " + copy.getValue().length);
        return copies;
    }

    @Test
    public void screenSummarisesTheSaveOnDiskAndExportsBothFiles() throws Exception {
        Files.write(game("SaveGame.bin").toPath(), save(2000, false));
        Files.write(game("CheckPoint.bin").toPath(), new byte[40]);
        open();
        // A CheckPoint.bin beside the save is what makes the summary mention a mid-mission
        // checkpoint.
        assertTrue(status(), status().contains("(2000 bytes), with a mid-mission checkpoint"));
        text(screen.getWindow().getDecorView(), "Export").performClick();
        assertTrue(status(), status().contains("Save exported to Download/ModernCombat3Revived/Saves"));
        // Export copies both files with their sizes unchanged.
        assertEquals(List.of("CheckPoint.bin 40", "SaveGame.bin 2000"), downloads());
    }

    @Test
    public void importStopsTheGameKeepsABackupWritesTheFilesAndRelaunches() throws Exception {
        Files.write(game("SaveGame.bin").toPath(), save(1500, false));
        // A process under the package name with pid 99 is listed, so the screen sees the game as
        // running.
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 99, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(running));
        open();
        byte[] picked = save(300, true);
        pick("SaveGame.bin", picked, "CheckPoint.bin", new byte[20]);
        // Import kills the listed game process first.
        assertTrue(ShadowProcess.wasKilled(99));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // While the process is still listed, 300 ms of looper time pass and the old 1500-byte save
        // stays untouched.
        assertTrue("waits for the game to end", game("SaveGame.bin").length() == 1500);

        // Emptying the list lets the waiting import go on at its next check.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertArrayEquals(picked, Files.readAllBytes(game("SaveGame.bin").toPath()));
        assertEquals(20, game("CheckPoint.bin").length());
        // The backup lands in a subfolder of files/saves; the first one listed holds the old
        // 1500-byte save.
        File[] backups = new File(app.getFilesDir(), "saves").listFiles();
        assertEquals(1500, new File(backups[0], "SaveGame.bin").length());
        // Only the old save is copied to Download, because no checkpoint existed before the
        // import.
        assertEquals(List.of("SaveGame.bin 1500"), downloads());
        // After the import, the app starts over at SetupActivity with the task cleared.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void checkpointAloneNeedsASaveAndReplacesOnlyTheCheckpoint() throws Exception {
        // An empty process list means the game is closed, so the import doesn't wait.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of());
        open();
        // The picked name differs from CheckPoint.bin, yet the file is taken as the checkpoint, as
        // the 32-byte check below shows.
        pick("checkpoint (1).bin", new byte[32]);
        // With no SaveGame.bin on disk, a checkpoint alone is refused.
        assertTrue(status(), status().contains("Import your SaveGame.bin first"));
        assertFalse(game("CheckPoint.bin").exists());

        Files.write(game("SaveGame.bin").toPath(), save(1500, false));
        pick("checkpoint (1).bin", new byte[32]);
        // Idles the looper so that the import's posted steps run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(32, game("CheckPoint.bin").length());
        assertEquals(1500, game("SaveGame.bin").length());
    }

    @Test
    public void importRefusesSeveralSavesOtherFilesAndAGameThatStaysOpen() throws Exception {
        Files.write(game("SaveGame.bin").toPath(), save(1500, false));
        open();
        // A pick of two saves is refused before anything is written.
        pick("SaveGame.bin", save(300, true), "SaveGame2.bin", save(1200, false));
        assertTrue(status(), status().contains("Choose only one SaveGame.bin. Nothing was changed."));
        pick("notes.txt", "hello".getBytes(StandardCharsets.UTF_8), "CheckPoint.bin", new byte[8]);
        assertTrue(status(), status().contains("\"CheckPoint.bin\" is not a Modern Combat 3 save"));

        // The game's process stays listed: after five seconds (of the wall clock) nothing is changed.
        pick("SaveGame.bin", save(300, true));
        // Waits up to seven seconds of wall time, idling 100 ms of looper time per round, because
        // the import gives up only after five wall-clock seconds; the loop ends as soon as the
        // message appears.
        for (long until = System.currentTimeMillis() + 7000; System.currentTimeMillis() < until
                && !status().contains("did not close"); Thread.sleep(100))
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(status(), status().contains("The game did not close. Nothing was changed."));
        assertEquals(1500, game("SaveGame.bin").length());
        // The screen stays open after the refusal.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void saveChecksTheHeaderAndTheIdentifierAtItsEnd() {
        // Null means checkSave found no problem.
        assertNull(SaveActivity.checkSave(save(300, true)));
        assertNull("large enough without the identifier", SaveActivity.checkSave(save(SaveActivity.MIN_PROFILE, false)));
        // Without the tail identifier, 500 bytes fail while MIN_PROFILE bytes pass.
        assertEquals("manca l'identificativo in coda, 500 byte", SaveActivity.checkSave(save(500, false)));
        // Sixty-three zero bytes are reported by their length, whatever the header holds.
        assertEquals("troppo corto (63 byte)", SaveActivity.checkSave(new byte[63]));
        byte[] bigEndian = save(300, true);
        bigEndian[0] = 0;
        bigEndian[3] = 68;
        // Moving 68 (0x44) from byte 0 to byte 3 yields 0x44000000, so the version is read from
        // the first four bytes, low byte first.
        assertEquals("versione 0x44000000", SaveActivity.checkSave(bigEndian));
        byte[] otherId = save(300, true);
        // Changing the identifier's last byte makes tailNote report a different identifier rather
        // than a missing one.
        otherId[299] = '3';
        assertEquals("identificativo in coda diverso", SaveActivity.tailNote(otherId));
    }
}
