/*
 * Robolectric tests of TBLiteManager's flow: caching ad material per slot, rendering an ad into a
 * banner built by Paser, reporting the post click, and claiming the coin when the app comes back
 * to the front. They also cover the retry paths for when a report or the coin claim fails. Each
 * test resets the manager's singleton by reflection, so state from one test never leaks into the
 * next.
 */
package com.elvenor.advlib.__remote__.business.tblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.core.AdRequestParam;
import com.elvenor.advlib.example.Example;
import com.elvenor.advlib.ui.banner.ADBanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TBLiteManagerTest {

    private TBLiteManager mTbLite;
    /**
     * One Paser per test; its id map gives the test views such as rootview and complete_view after
     * the banner is placed.
     */
    private final Paser mPaser = new Paser();
    private ADBanner mBanner;

    @Before
    public void setUp() throws Exception {
        Example.start(null);
        // Each test starts as a new process would, with no manager yet.
        Field manager = TBLiteManager.class.getDeclaredField("sManager");
        manager.setAccessible(true);
        manager.set(null, null);
        mTbLite = TBLiteManager.getInstance();
        mBanner = Example.placeBanner(mPaser);
    }

    /**
     * Builds an ad for member with search id s-member, slot slot, 30 coins and one post-click URL
     * that names the member and the task.
     */
    private static AdsObject ad(String member, int putType, String task) {
        return Example.ad("{\"search_id\":\"s-" + member + "\",\"adslot_id\":\"slot\",\"put_type\":" + putType
                + ",\"native_material\":{\"tbtj_coin\":30,\"post_clk\":[\"" + Example.postClick(member, task) + "\"]}}", member);
    }

    /**
     * The member's ad is shown and clicked, its post-click report completes the task, and the app
     * comes to the front. When takenElsewhere, another caller takes the coin first.
     */
    private AdsObject complete(String member, int putType, String task, boolean takenElsewhere) throws Exception {
        AdsObject ad = ad(member, putType, task);
        mTbLite.onAdResult(ad, "{}");
        mTbLite.renderView(ad, mPaser, mBanner);
        Example.replies(1);
        mTbLite.reportPostClick(ad);
        Example.replies(1);
        mTbLite.comingFront();
        if (takenElsewhere) {
            // A direct request to the coin endpoint claims this member's task before the manager's
            // own claim is answered.
            Example.awaitReply();
            new URL("http://test-backend.example/tbtj/coin?member_id=" + member + "&task=" + task).openStream().close();
        }
        Example.replies(2);
        return ad;
    }

    @Test
    public void cacheServesYoungMaterialOfFlaggedRequestsAndIsNotWrittenBack() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean(TBLiteManager.PARAMS_TAOBAO_LITE, true);
        AdRequestParam request = new AdRequestParam("cache-slot", extras);
        AdsObject ad = Example.ad("{\"adslot_id\":\"cache-slot\"}", "");
        assertEquals("", mTbLite.tryLoadAdFromCache(request));
        mTbLite.onAdResult(ad, "first");
        assertEquals("first", mTbLite.tryLoadAdFromCache(request));
        // Without the PARAMS_TAOBAO_LITE flag in its extras, the same slot is not served from the
        // cache.
        assertEquals("", mTbLite.tryLoadAdFromCache(new AdRequestParam("cache-slot", new Bundle())));
        mTbLite.onAdResult(ad, "second");
        // The served slot's flag is spent on that result: the next network result is cached.
        mTbLite.onAdResult(ad, "fresh");
        assertEquals("fresh", mTbLite.tryLoadAdFromCache(request));
        // Advancing the clock 61 minutes is expected to age out the fresh entry, so the cache's
        // age limit is below that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("", mTbLite.tryLoadAdFromCache(request));
        // A new network result after expiry is cached again and served.
        mTbLite.onAdResult(ad, "third");
        assertEquals("third", mTbLite.tryLoadAdFromCache(request));
    }

    @Test
    public void postClickReportLeadsToCoinAndHiddenBanner() throws Exception {
        // The retry view is made visible first, so the test can see a completed flow hide it.
        View retry = mBanner.findViewWithTag("retry");
        retry.setVisibility(View.VISIBLE);
        AdsObject ad = complete("flow", 1, "xindeng", false);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals("领取成功 +30金币", ShadowToast.getTextOfLatestToast());
        // After the coin is granted, the banner's parent is expected to be hidden, and a later
        // render of the same ad hides rootview.
        assertEquals(View.GONE, ((View) mBanner.getParent()).getVisibility());
        mTbLite.renderView(ad, mPaser, mBanner);
        assertEquals(View.GONE, mPaser.getViewById("rootview").getVisibility());
    }

    @Test
    public void taskStateIsReadByPutType() throws Exception {
        // Put type 2 with task cideng is completed and its coin granted.
        complete("put-type", 2, "cideng", false);
        assertEquals(View.GONE, ((View) mBanner.getParent()).getVisibility());
        // The cideng coin is granted: putType 1 reads the xindeng pair, which is not, and 3 neither.
        for (int putType : new int[] {1, 3}) {
            Paser paser = new Paser();
            mTbLite.renderView(ad("put-type", putType, "cideng"), paser, Example.placeBanner(paser));
            // A fresh Paser and banner for each put type keep ids from earlier renders out of the
            // check, since a Paser never clears its map.
            assertEquals(View.VISIBLE, paser.getViewById("rootview").getVisibility());
        }
    }

    @Test
    public void failedPostClickIsTriedThreeTimesThenReportedAndRetriedOncePerClick() throws Exception {
        // Task none is expected to make every post-click report fail.
        AdsObject ad = ad("no-task", 1, "none");
        mTbLite.renderView(ad, mPaser, mBanner);
        mTbLite.reportPostClick(ad);
        // Four replies cover the three enroll attempts and the single POST_CLICK_FAIL report.
        Example.replies(4);
        assertEquals(3, Example.count("/ltao/enroll", "no-task"));
        assertEquals(1, Example.count("POST_CLICK_FAIL", "s-no-task"));
        assertEquals("网络异常，请点击重试", ShadowToast.getTextOfLatestToast());
        View retry = mBanner.findViewWithTag("retry");
        assertEquals(View.VISIBLE, retry.getVisibility());
        // One click on retry is expected to make one more enroll attempt and one more fail report,
        // not another three.
        retry.performClick();
        Example.replies(2);
        assertEquals(4, Example.count("/ltao/enroll", "no-task"));
        assertEquals(2, Example.count("POST_CLICK_FAIL", "s-no-task"));
    }

    @Test
    public void refusedCoinTurnsCompleteViewIntoRetryAndIsToastedOnlySoonAfterSuccess() throws Exception {
        // The coin is taken elsewhere first, so the manager's own claim is expected to be refused.
        AdsObject ad = complete("refused", 1, "xindeng", true);
        View completeView = mPaser.getViewById("complete_view");
        assertEquals(View.VISIBLE, completeView.getVisibility());
        // A refused claim shows no toast at first and leaves the complete view visible for a
        // retry.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Clicking the complete view retries the claim, which is refused again and now shows the
        // failure toast.
        completeView.performClick();
        Example.replies(1);
        assertEquals("加金币失败", ShadowToast.getTextOfLatestToast());
        // Rendering the refused ad into a new banner keeps complete_view visible, since its coin
        // was never granted.
        Paser paser = new Paser();
        mTbLite.renderView(ad, paser, Example.placeBanner(paser));
        assertEquals(View.VISIBLE, paser.getViewById("complete_view").getVisibility());
        // A granted claim just before a refused one is expected to make the refusal show the
        // already-claimed toast instead of the failure toast.
        complete("granted", 1, "xindeng", false);
        complete("refused-soon", 1, "xindeng", true);
        assertEquals("金币已领取", ShadowToast.getTextOfLatestToast());
    }
}
