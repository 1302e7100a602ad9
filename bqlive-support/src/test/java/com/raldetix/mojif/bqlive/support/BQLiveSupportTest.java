/*
 * Checks BQLiveSupport's local gift store under Robolectric. A gift folder holding a .fin JSON
 * file counts as stored, can be read back and can be deleted. Ids that climb out of the gift root
 * with .. are refused by the exists, read and delete calls alike.
 */
package com.raldetix.mojif.bqlive.support;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqlive.Credentials;
import com.raldetix.mojif.bqlive.db.EventDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BQLiveSupportTest {

    @Before
    public void newApplication() {
        // Nulled through reflection so the init below rebuilds both against this test's
        // application.
        ReflectionHelpers.setStaticField(Credentials.class, "instance", null);
        ReflectionHelpers.setStaticField(EventDbHelper.class, "instance", null);
        BQLive.init(RuntimeEnvironment.getApplication(), "sid", "key");
    }

    /**
     * Writes the .fin file the store looks for, with the folder name as guid, name Rose and
     * last_updated_time 7, which the first test expects back.
     */
    private static File finishedGift(File folder) throws IOException {
        folder.mkdirs();
        FileWriter w = new FileWriter(new File(folder, ".fin"));
        w.write("{\"guid\":\"" + folder.getName() + "\",\"name\":\"Rose\",\"last_updated_time\":7}");
        w.close();
        return folder;
    }

    @Test
    public void localStoreFindsReadsAndDeletesGift() throws IOException {
        File folder = finishedGift(new File(BQLiveSupport.getLocalGiftPath("g1")));

        assertTrue(BQLiveSupport.localGiftExists("g1"));
        assertEquals("Rose", BQLiveSupport.getLocalGift("g1").getName());
        assertEquals(7L, (long) BQLiveSupport.getLocalGift("g1").getLastUpdatedTime());
        BQLiveSupport.deleteGiftByID("g1");
        assertFalse(folder.exists());
        assertFalse(BQLiveSupport.localGiftExists("g1"));
        assertNull(BQLiveSupport.getLocalGift("g1"));
    }

    @Test
    public void idsLeavingGiftRootAreRefused() throws IOException {
        // A complete gift outside the gift root, plus the root itself, so a refusal below can only
        // come from the id check and not from missing folders.
        File outside = finishedGift(new File(RuntimeEnvironment.getApplication().getFilesDir(), "x"));
        new File(BQLiveSupport.getLocalGiftPath("")).mkdirs();

        assertFalse(BQLiveSupport.localGiftExists("../x"));
        assertNull(BQLiveSupport.getLocalGift("../x"));
        BQLiveSupport.deleteGiftByID("../x");
        // deleteGiftByID returns nothing, so the test checks that the file outside the root is
        // still there.
        assertTrue(new File(outside, ".fin").exists());
    }
}
