/*
 * Checks where Storage.dataDir puts the game data: in files/gamedata once that folder holds
 * .revived_data_v4, and otherwise in the external files directory, even when an empty gamedata
 * folder exists.
 */
package com.evvafen.mc3;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void dataStaysInInternalStorageOnlyWhenItHoldsData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File internal = new File(app.getFilesDir(), "gamedata");
        internal.mkdirs();
        // fresh() runs after each change, so the choice is made against the folder's new contents.
        AppProcess.fresh();
        assertEquals("an empty internal folder", app.getExternalFilesDir(null), Storage.dataDir(app));

        new File(internal, ".revived_data_v4").createNewFile();
        AppProcess.fresh();
        assertEquals(internal, Storage.dataDir(app));
    }
}
