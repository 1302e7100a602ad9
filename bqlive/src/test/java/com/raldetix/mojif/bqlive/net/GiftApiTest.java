/*
 * Tests GiftApi's token handling and request signing, and GiftReporter's event uploads, against a
 * GiftApiStub that records each call as path plus raw query and each posted usage object. Each
 * test clears those records and the SDK singletons first, so request indices start at zero.
 * Callbacks push "success" or "failure" strings onto a queue read with a timeout. Background
 * uploads report only through stored config and the queue count, so the tests await them with
 * waitFor.
 */
package com.raldetix.mojif.bqlive.net;

import android.app.Application;
import android.os.Looper;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqlive.Credentials;
import com.raldetix.mojif.bqlive.config.ConfigStore;
import com.raldetix.mojif.bqlive.db.EventDao;
import com.raldetix.mojif.bqlive.db.EventDbHelper;
import com.raldetix.mojif.bqlive.report.GiftReporter;
import com.raldetix.mojif.stubs.GiftApiStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GiftApiTest {
    private static GiftApiStub stub;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private final Http.Callback callback = new Http.Callback() {
        public void onSuccess(String data) {
            results.add("success " + data);
        }

        public void onFailure(String msg) {
            results.add("failure " + msg);
        }
    };

    @BeforeClass
    public static void startStub() throws IOException {
        // The platform key's +, & and = would break the query unless encoded, and the stub decodes
        // values before comparing, so a platform grant succeeds only if the SDK encodes them.
        stub = new GiftApiStub(0, new File("../stubs/gifts"), "app", "secret", "platform", "n+k&e=y");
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
        stub.requests.clear();
        stub.usages.clear();
    }

    private String result() throws InterruptedException {
        String result = results.poll(10, TimeUnit.SECONDS);
        return result == null ? "timeout" : result;
    }

    private static Map<String, String> params(String request) {
        return GiftApiStub.parseQuery(request.substring(request.indexOf('?') + 1));
    }

    /**
     * Polls every 100 ms for up to about ten seconds, then asserts the condition once more so a
     * timeout fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    public void tokenIsGrantedOnceAndEveryCallSigned() throws Exception {
        BQLive.init(app, "app", "secret");
        GiftApi.get("gift", null, callback);
        assertTrue(result().startsWith("success {\"error_code\":0"));
        GiftApi.get("gift", null, callback);
        assertTrue(result().startsWith("success {\"error_code\":0"));

        // Two gift calls make three requests, one grant and then two calls that reuse the token,
        // so the token is kept rather than granted per call.
        assertEquals(3, stub.requests.size());
        assertEquals("grant", params(stub.requests.get(0)).get("op"));
        for (String request : stub.requests.subList(1, 3)) {
            Map<String, String> params = params(request);
            String signature = params.remove("signature");
            // Rebuilds the expected signature from the decoded parameters other than signature:
            // sorted by key, joined as key=value with &, prefixed by the API base and path,
            // MD5-hashed and written as 32 upper-case hex digits, %032X keeping any leading zeros.
            List<String> pairs = new ArrayList<String>();
            for (String key : new TreeSet<String>(params.keySet())) {
                pairs.add(key + "=" + params.get(key));
            }
            byte[] md5 = MessageDigest.getInstance("MD5").digest((stub.base() + "gift" + String.join("&", pairs)).getBytes());
            assertEquals(String.format("%032X", new BigInteger(1, md5)), signature);
            assertEquals(Credentials.getInstance().getDeviceIdentity(), params.get("device_no"));
            assertEquals("app", params.get("app_id"));
            assertEquals(ConfigStore.getString("access_token"), params.get("access_token"));
        }
        // an expired token is granted anew
        ConfigStore.putLong("access_token_expiration_time", 0);
        GiftApi.get("gift", null, callback);
        assertTrue(result().startsWith("success {\"error_code\":0"));
        assertEquals("grant", params(stub.requests.get(3)).get("op"));
    }

    @Test
    public void refusedGrantAndFailedRequestReachOnFailure() throws Exception {
        BQLive.init(app, "app", "wrong");
        GiftApi.get("gift", null, callback);
        // The stub answers a wrong secret with error 40001 inside a 200 response, and the single
        // recorded request shows no call follows the refused grant.
        assertEquals("failure Server didn't grant an access token.", result());
        assertEquals(1, stub.requests.size());

        BQLive.init(app, "app", "secret");
        // After a fresh grant the call passes the stub's token check and reaches its 404 branch
        // for unknown paths, and the SDK reports that status code.
        GiftApi.post("nowhere", null, new byte[0], callback);
        assertEquals("failure Post failed with error code 404", result());
    }

    @Test
    public void thirdPartyInitGrantsThroughPlatform() throws Exception {
        // The platform pair is exchanged at token/platform, whose reply also carries app_id; the
        // test expects the SDK to adopt that id and send it on later calls.
        BQLive.thirdPartyInit(app, "platform", "n+k&e=y");
        GiftApi.get("gift", null, callback);
        assertTrue(result().startsWith("success {\"error_code\":0"));

        assertTrue(stub.requests.get(0).startsWith("token/platform?"));
        assertEquals("n+k&e=y", params(stub.requests.get(0)).get("n_key"));
        assertEquals("app", Credentials.getInstance().getAppId());
        assertEquals("app", params(stub.requests.get(1)).get("app_id"));
    }

    @Test
    public void dueEventsAreUploadedTenAtATime() throws Exception {
        BQLive.init(app, "app", "secret");
        for (int i = 0; i < 40; i++) {
            BQLive.reportGiftSent("u", "User", "h", "Host", "g" + i, "Gift", "5");
        }
        // init's check, finding nothing queued, scheduled the next one in two days
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        // After the scheduled check, 30 of the 40 events remain, so one batch of ten was taken for
        // upload.
        assertEquals(30, EventDao.count());
        // 40 queued events shorten the two-day interval left by init to a quarter
        assertEquals(12 * 60 * 60 * 1000, ConfigStore.getInt("event_update_interval"));
        // The upload finishes off the main looper, so the test waits for the last-upload time to
        // be stored.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConfigStore.getLong("event_update_last_time") > 0;
            }
        });
        assertEquals(10, stub.usages.size());
        // The first uploaded object is the first reported event, and the upload is the second
        // recorded request, after the grant.
        assertTrue(stub.usages.get(0).contains("\"giftId\":\"g0\""));
        assertTrue(stub.requests.get(1).startsWith("callback/live/gift/usage?"));
    }

    @Test
    public void failedUploadPutsEventsBack() throws Exception {
        BQLive.init(app, "app", "wrong");
        for (int i = 0; i < 12; i++) {
            BQLive.reportGiftViewed("u", "User", "h", "Host", "g" + i, "Gift", "5");
        }
        // Calling the check directly takes ten of the twelve events at once, leaving two while the
        // failing upload runs in the background.
        GiftReporter.uploadEventsIfDue();
        assertEquals(2, EventDao.count());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The failed upload puts all ten back, bringing the count back to twelve.
                return EventDao.count() == 12;
            }
        });
        assertEquals(-1L, ConfigStore.getLong("event_update_last_time"));
        assertEquals(0, stub.usages.size());
    }
}
