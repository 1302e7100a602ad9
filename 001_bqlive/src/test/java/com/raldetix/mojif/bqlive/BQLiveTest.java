package com.raldetix.mojif.bqlive;

import android.app.Application;

import com.raldetix.mojif.bqlive.config.ConfigStore;
import com.raldetix.mojif.bqlive.db.EventDao;
import com.raldetix.mojif.bqlive.db.EventDbHelper;
import com.raldetix.mojif.bqlive.history.HistoryItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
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
            assertEquals(i >= 2, param.has("hostId"));
            assertEquals(i >= 2, param.has("hostName"));
        }
        assertEquals(0, EventDao.count());
    }
}
