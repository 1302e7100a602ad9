/*
 * Drives BQLiveSupport's remote calls against a local GiftApiStub serving ../stubs/gifts: listing
 * gifts against local copies, reporting server error codes and downloading a gift into the local
 * store. Both callbacks push their outcome into one blocking queue, and each test takes results
 * from it in call order, one per call. The stub starts once per class, and its base URL goes into
 * the bqlive.api.base system property before any SDK call.
 */
package com.raldetix.mojif.bqlive.support;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqlive.Credentials;
import com.raldetix.mojif.bqlive.config.ConfigStore;
import com.raldetix.mojif.bqlive.db.EventDbHelper;
import com.raldetix.mojif.bqlive.support.api.callback.BQLDownloadCallback;
import com.raldetix.mojif.bqlive.support.api.callback.BQLGetGiftsCallback;
import com.raldetix.mojif.bqlive.support.model.BQLGift;
import com.raldetix.mojif.stubs.GiftApiStub;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteGiftTest {
    /**
     * Shared by all tests of the class; its granted tokens and request lists are never cleared
     * here, so they carry over between tests.
     */
    private static GiftApiStub stub;
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    private final BQLGetGiftsCallback listCallback = new BQLGetGiftsCallback() {
        public void onSuccess(List<BQLGift> giftList) {
            results.add(giftList);
        }

        public void onFailure(Throwable throwable) {
            results.add(throwable);
        }
    };
    private final BQLDownloadCallback downloadCallback = new BQLDownloadCallback() {
        public void onSuccess() {
            results.add("success");
        }

        public void onFailure() {
            results.add("failure");
        }
    };

    @BeforeClass
    public static void startStub() throws IOException {
        // Port 0 lets the system pick a free port; the app pair app/secret matches the init below,
        // so token grants succeed.
        stub = new GiftApiStub(0, new File("../stubs/gifts"), "app", "secret", "platform", "nkey");
        System.setProperty("bqlive.api.base", stub.base());
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void newApplication() {
        ReflectionHelpers.setStaticField(Credentials.class, "instance", null);
        ReflectionHelpers.setStaticField(EventDbHelper.class, "instance", null);
        BQLive.init(RuntimeEnvironment.getApplication(), "app", "secret");
    }

    /**
     * Waits up to ten seconds and returns null on timeout, which the casts and equality checks in
     * the tests then fail on.
     */
    private Object result() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private List<BQLGift> remoteGifts() throws InterruptedException {
        BQLiveSupport.getRemoteGiftList(listCallback);
        return (List<BQLGift>) result();
    }

    @Test
    public void remoteListFlagsOlderLocalCopy() throws Exception {
        // A local copy of rose with last_updated_time 1, which the test expects the remote list to
        // flag as needing an update.
        new File(BQLiveSupport.getLocalGiftPath("rose")).mkdirs();
        FileWriter w = new FileWriter(new File(BQLiveSupport.getLocalGiftPath("rose"), ".fin"));
        w.write("{\"guid\":\"rose\",\"last_updated_time\":1}");
        w.close();

        List<BQLGift> gifts = remoteGifts();
        assertEquals(1, gifts.size());
        assertEquals("rose", gifts.get(0).getGuid());
        assertEquals("Rose", gifts.get(0).getName());
        assertTrue(gifts.get(0).isNeedingUpdate());
    }

    @Test
    public void errorCodeReachesOnFailureWithMessage() throws Exception {
        // A token the stub never granted, with an expiry that can't pass, so no new grant is asked
        // for and the stub answers error 40100 with "invalid access_token"; the assertion expects
        // both in the exception message.
        ConfigStore.putString("access_token", "stale");
        ConfigStore.putLong("access_token_expiration_time", Long.MAX_VALUE);
        BQLiveSupport.getRemoteGiftList(listCallback);
        assertEquals("Getting gifts resulted in error code 40100: invalid access_token", ((Throwable) result()).getMessage());
    }

    @Test
    public void downloadedGiftIsUnpackedAndStored() throws Exception {
        BQLGift gift = remoteGifts().get(0);
        assertFalse(BQLiveSupport.localGiftExists("rose"));
        // a bad url fails once; the next result is the good download's
        BQLiveSupport.downloadGift(new BQLGift(new JSONObject("{\"guid\":\"rose\",\"animated_data\":\"no url\"}")), downloadCallback);
        assertEquals("failure", result());
        BQLiveSupport.downloadGift(gift, downloadCallback);
        assertEquals("success", result());

        // config.txt is the encrypted form the stub's archive makes of config.json, so its
        // presence shows the archive was unpacked into the gift folder.
        assertTrue(new File(BQLiveSupport.getLocalGiftPath("rose"), "config.txt").exists());
        assertTrue(BQLiveSupport.localGiftExists("rose"));
        assertEquals("Rose", BQLiveSupport.getLocalGift("rose").getName());
        assertEquals(300, BQLive.generateConfig(BQLiveSupport.getLocalGiftPath("rose")).getWidth());

        // An id that escapes the gift root must fail, and poll without a timeout expects that
        // failure to be queued before downloadGift returns.
        BQLiveSupport.downloadGift(new BQLGift(new JSONObject("{\"guid\":\"../x\"}")), downloadCallback);
        assertEquals("failure", results.poll());
    }
}
