/*
 * Runs the app-facing flow once, in order. It starts the stub and points bqlive.api.base at it,
 * calls init, fetches the gift list, downloads the first gift and reads its animation config. It
 * then reports a send and advances the main looper two days so the scheduled upload reaches the
 * stub. Each asynchronous step hands its outcome to the results queue, and the next step waits on
 * it for up to ten seconds.
 */
package com.raldetix.mojif.bqlive.example;

import android.os.Looper;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqlive.support.BQLiveSupport;
import com.raldetix.mojif.bqlive.support.api.callback.BQLDownloadCallback;
import com.raldetix.mojif.bqlive.support.api.callback.BQLGetGiftsCallback;
import com.raldetix.mojif.bqlive.support.model.BQLGift;
import com.raldetix.mojif.stubs.GiftApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK, against the gift API stand-in from stubs/, with Robolectric as
 * the host. Run by the README's example command, not by its tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        GiftApiStub stub = new GiftApiStub(0, new File("../stubs/gifts"), "app-id", "app-secret", "platform-id", "platform-key");
        // The SDK's requests go to this base, so it is set before init.
        System.setProperty("bqlive.api.base", stub.base());

        BQLive.init(RuntimeEnvironment.getApplication(), "app-id", "app-secret");
        System.out.println("init: " + stub.base());

        BQLiveSupport.getRemoteGiftList(new BQLGetGiftsCallback() {
            @Override
            public void onSuccess(List<BQLGift> giftList) {
                results.add(giftList);
            }

            @Override
            public void onFailure(Throwable throwable) {
                results.add(throwable);
            }
        });
        // A timeout gives null, and the size call below then throws, ending the run.
        List<BQLGift> gifts = (List<BQLGift>) results.poll(10, TimeUnit.SECONDS);
        System.out.println("gift list: " + gifts.size() + " gift(s)");
        // The first gift is the one downloaded; the stub lists gift folders sorted by name.
        BQLGift gift = gifts.get(0);
        for (BQLGift each : gifts) {
            System.out.println("  " + each.getGuid() + " " + each.getName() + ", price " + each.getPrice() + ", needs update " + each.isNeedingUpdate());
        }

        BQLiveSupport.downloadGift(gift, new BQLDownloadCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        });
        // Prints success or failure, or null if neither arrives within ten seconds.
        System.out.println("download: " + results.poll(10, TimeUnit.SECONDS));
        System.out.println("local gift exists: " + BQLiveSupport.localGiftExists(gift.getGuid()));
        System.out.println("local gift path: " + BQLiveSupport.getLocalGiftPath(gift.getGuid()));

        // The config is read from the folder the download filled, so this step needs the download
        // to have succeeded.
        BQLive.AnimationConfig config = BQLive.generateConfig(BQLiveSupport.getLocalGiftPath(gift.getGuid()));
        System.out.println("config: size " + config.getWidth() + "x" + config.getHeight() + ", frames " + config.getFrame() + ", full screen " + config.isFullScreen());

        BQLive.reportGiftSent("user-1", "Alice", "host-1", "Bob", gift.getGuid(), gift.getName(), gift.getPrice());
        System.out.println("reported: send " + gift.getName());

        // the app lives on: the SDK's own schedule runs the upload check when it is due
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        // The upload runs in the background, so the run polls the stub's usage list for up to
        // about ten seconds.
        for (int i = 0; i < 100 && stub.usages.isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("uploaded usages: " + stub.usages);
        stub.stop();
    }
}
