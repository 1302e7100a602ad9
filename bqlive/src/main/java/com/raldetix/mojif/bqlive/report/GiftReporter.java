/*
 * Records gift events into EventDao and uploads them in batches on a self-rescheduling timer.
 * Every report method goes through recordGiftEvent, which turns the event into JSON and stores it.
 * Once the stored interval has passed since the last recorded upload, uploadEventsIfDue takes up
 * to ten events, sends them with GiftApi and schedules itself again through a main-looper Handler.
 * The interval and the last upload time are kept in ConfigStore, so they carry over between calls.
 */
package com.raldetix.mojif.bqlive.report;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raldetix.mojif.bqlive.config.ConfigStore;
import com.raldetix.mojif.bqlive.db.EventDao;
import com.raldetix.mojif.bqlive.history.HistoryItem;
import com.raldetix.mojif.bqlive.net.GiftApi;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftReporter {
    /**
     * Message 100 re-enters uploadEventsIfDue; because the handler uses the main looper, every
     * scheduled check runs on the main thread whichever thread posted it.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    uploadEventsIfDue();
                    break;
            }
        }
    };

    public static void uploadEventsIfDue() {
        final long now = System.currentTimeMillis();
        long lastUpdate = ConfigStore.getLong("event_update_last_time");
        int interval = ConfigStore.getInt("event_update_interval");
        // A stored value of -1 is read as one day, 86,400,000 ms.
        if (interval == -1)
            interval = 24 * 60 * 60 * 1000;

        if (now > lastUpdate + interval) {
            final long eventCount = EventDao.count();
            // Scale the interval by the pending event count (doubling when nothing is pending),
            // bounded to one minute .. two days
            float ratio = 2;
            if (eventCount > 0) {
                ratio = 10f / eventCount;
                if (ratio > 2)
                    ratio = 2;
            }
            // Only ratios outside 0.5..1.5 change the interval. With a one-day interval, no
            // pending events gives ratio 2 and 172,800,000 ms, exactly the cap. Forty events give
            // ratio 0.25 and 21,600,000 ms, while eight events give 1.25 and leave the interval
            // unchanged.
            if (ratio < 0.5 || ratio > 1.5) {
                int newInterval = (int) (interval * ratio);
                if (newInterval < 60 * 1000)
                    newInterval = 60 * 1000;
                else if (newInterval > 2 * 24 * 60 * 60 * 1000)
                    newInterval = 2 * 24 * 60 * 60 * 1000;
                interval = newInterval;
            }
            // The interval is stored before the upload starts, so the new value holds whatever the
            // upload's outcome.
            ConfigStore.putInt("event_update_interval", interval);

            // The next check is queued before the early return on an empty store, so the timer
            // keeps running with nothing to send.
            handler.sendEmptyMessageDelayed(100, interval);
            if (eventCount <= 0)
                return;

            // The taken events are held in items so they can be put back. The second callback
            // reinserts them, while the first records now as the last upload time, which starts
            // the next due window.
            final List<HistoryItem> items = EventDao.takeEvents(10);
            GiftApi.reportUsages(items, new Runnable() {
                        @Override
                        public void run() {
                            ConfigStore.putLong("event_update_last_time", now);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            EventDao.insertAll(items);
                        }
                    }
            );

        } else {
            // Not yet due, so wait exactly until lastUpdate + interval; for example, a last upload
            // at 1,000 with an interval of 600 and now at 1,300 waits 300 ms.
            handler.sendEmptyMessageDelayed(100, lastUpdate + interval - now);
        }
    }

    public static void reportGiftUpdated(String senderId, String senderName, String giftId, String giftName, String price) {
        recordGiftEvent(senderId, senderName, null, null, giftId, giftName, price, "update");
    }

    public static void reportGiftSent(String senderId, String senderName, String receiverId, String receiverName, String giftId, String giftName, String price) {
        recordGiftEvent(senderId, senderName, receiverId, receiverName, giftId, giftName, price, "send");
    }

    private static void recordGiftEvent(String senderId, String senderName, String receiverId, String receiverName, String giftId, String giftName, String price, String action) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", senderId);
            json.put("userName", senderName);
            // hostId and hostName are left out when null, as they are for update and download
            // events.
            if (receiverId != null)
                json.put("hostId", receiverId);
            if (receiverName != null)
                json.put("hostName", receiverName);
            json.put("giftId", giftId);
            json.put("giftName", giftName);
            json.put("price", price);
            long now = System.currentTimeMillis();
            json.put("time", now);
            json.put("action", action);
            // The event time in the JSON and the stored timestamp come from two separate clock
            // reads and can differ slightly.
            EventDao.insert(new HistoryItem("Callback", "count", json.toString(), System.currentTimeMillis()));
        } catch (JSONException e) {
            // On a JSON failure the stack trace is printed and the event is not stored.
            e.printStackTrace();
        }
    }

    public static void reportGiftDownloaded(String senderId, String senderName, String giftId, String giftName, String price) {
        recordGiftEvent(senderId, senderName, null, null, giftId, giftName, price, "download");
    }

    public static void reportGiftViewed(String senderId, String senderName, String receiverId, String receiverName, String giftId, String giftName, String price) {
        recordGiftEvent(senderId, senderName, receiverId, receiverName, giftId, giftName, price, "view");
    }
}
