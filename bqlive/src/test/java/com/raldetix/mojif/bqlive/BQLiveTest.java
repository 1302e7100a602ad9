/*
 * Tests the core SDK entry points under Robolectric: init and the stored device identity, the
 * event queue filled by the four report calls, unpacking a gift archive and reading an unpacked
 * gift's config. Archives and encrypted configs come from GiftApiStub's static helpers, so no
 * server runs here. Each test clears the two singletons first and calls init itself where it needs
 * it.
 */
package com.raldetix.mojif.bqlive;

import android.app.Application;

import com.raldetix.mojif.bqlive.config.ConfigStore;
import com.raldetix.mojif.bqlive.db.EventDao;
import com.raldetix.mojif.bqlive.db.EventDbHelper;
import com.raldetix.mojif.bqlive.history.HistoryItem;
import com.raldetix.mojif.stubs.GiftApiStub;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BQLiveTest {

    // the SDK's singletons outlive a test's application, so each test starts them anew
    @Before
    public void newApplication() {
        ReflectionHelpers.setStaticField(Credentials.class, "instance", null);
        ReflectionHelpers.setStaticField(EventDbHelper.class, "instance", null);
    }

    @Test
    public void initKeepsContextAndIdentityAndSchedulesCheck() {
        Application app = RuntimeEnvironment.getApplication();
        BQLive.init(app, "sid", "key");

        assertSame(app, BQLive.getApplicationContext());
        assertEquals("sid", Credentials.getInstance().getAppId());
        String identity = Credentials.getInstance().getDeviceIdentity();
        assertNotNull(identity);
        // Dropping the Credentials instance and asking again shows the identity is kept somewhere
        // that outlives the instance, not made anew for each one.
        ReflectionHelpers.setStaticField(Credentials.class, "instance", null);
        assertEquals(identity, Credentials.getInstance().getDeviceIdentity());
        // nothing queued: the interval doubles to its two-day cap and nothing is taken
        assertEquals(2 * 24 * 60 * 60 * 1000, ConfigStore.getInt("event_update_interval"));
        assertEquals(0, EventDao.count());
    }

    @Test
    public void reportCallsRecordOneEventEach() throws Exception {
        BQLive.init(RuntimeEnvironment.getApplication(), "sid", "key");
        BQLive.reportGiftUpdated("u", "User", "g", "Gift", "5");
        BQLive.reportGiftDownloaded("u", "User", "g", "Gift", "5");
        BQLive.reportGiftViewed("u", "User", "h", "Host", "g", "Gift", "5");
        BQLive.reportGiftSent("u", "User", "h", "Host", "g", "Gift", "5");

        // The events come back in report order, and takeEvents removes what it returns, which the
        // count of zero at the end checks.
        List<HistoryItem> events = EventDao.takeEvents(10);
        String[] actions = {"update", "download", "view", "send"};
        assertEquals(4, events.size());
        for (int i = 0; i < 4; i++) {
            JSONObject param = new JSONObject(events.get(i).getParam());
            assertEquals(actions[i], param.getString("action"));
            assertEquals("u", param.getString("userId"));
            assertEquals("Gift", param.getString("giftName"));
            assertEquals("5", param.getString("price"));
            assertTrue(param.getLong("time") > 0);
            // Only the view and send calls take a host, so only the last two events, at indices 2
            // and 3, carry hostId and hostName.
            assertEquals(i >= 2, param.has("hostId"));
            assertEquals(i >= 2, param.has("hostName"));
        }
        assertEquals(0, EventDao.count());
    }

    /**
     * Creates parent folders first, since the target folders under filesDir may not exist yet.
     */
    private static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    @Test
    public void unpackUndoesBlockRotationAndSkipsEscapingEntries() throws IOException {
        // Seeded random bytes barely compress, so the archive stays above 20 KB and holds at least
        // two full 10 KB blocks that archive rotates; unpack must undo each of them for the bytes
        // to match.
        byte[] big = new byte[25 * 1024];
        new Random(1).nextBytes(big);
        // A LinkedHashMap keeps the escaping entry ahead of big.bin in the zip, so unpack must
        // skip it and still go on to the next entry.
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        // An entry name that climbs out of the target folder; the test expects escaped.txt never
        // to appear in filesDir.
        entries.put("../escaped.txt", "out".getBytes());
        entries.put("big.bin", big);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File archive = write(new File(dir, "gift.zip"), GiftApiStub.archive(entries));
        assertTrue(archive.length() > 20 * 1024);

        BQLive.unpack(archive.getPath(), new File(dir, "gift").getPath());
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "gift/big.bin").toPath()));
        assertFalse(new File(dir, "escaped.txt").exists());
    }

    @Test
    public void generateConfigReadsGiftConfig() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Packs the rose gift as the stub serves it, with config.json becoming encrypted
        // config.txt, then unpacks it for generateConfig.
        File archive = write(new File(dir, "rose.zip"), GiftApiStub.archive(new File("../stubs/gifts/rose")));
        BQLive.unpack(archive.getPath(), new File(dir, "rose").getPath());

        BQLive.AnimationConfig config = BQLive.generateConfig(new File(dir, "rose").getPath());
        assertEquals(300, config.getWidth());
        assertEquals(300, config.getHeight());
        assertEquals(2, config.getFrame());
        assertEquals(12f, config.getHostAvatarAnimationFrames()[1].getX(), 0);
        assertEquals(198f, config.getSenderAvatarAnimationFrames()[1].getX(), 0);
        assertEquals(30, config.getHostAvatarConfig().getCornerRadius());
        assertEquals("#ffffff", config.getHostAvatarConfig().getBorderColor());
        assertEquals(92f, config.getHostNickName()[1].getY(), 0);
        assertEquals("#ff3366", config.getHostNickNameConfig().getColor());
        assertEquals(2, config.getSenderNickNameConfig().getAlignment());
        assertArrayEquals(new int[]{0, 1}, config.getFrameIndices());
        assertEquals(20, config.getSubAnimations().get("star").getConfig().getWidth());
        assertEquals(140f, config.getSubAnimations().get("star").getFrames()[1].getY(), 0);
        assertTrue(config.isFullScreen());
    }

    @Test(expected = JSONException.class)
    public void generateConfigWithoutWidthThrows() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // A config in the stub's config.txt form that lacks width; the test expects generateConfig
        // to throw JSONException for it.
        write(new File(dir, "config.txt"), GiftApiStub.encrypt("{\"height\":300,\"frame\":2}").getBytes());
        BQLive.generateConfig(dir.getPath());
    }
}
