/*
 * Drives TBLiteManager and MiSuDSPCoinRewardManager under Robolectric against the local
 * AdServicesStub and prints each step's result. start routes HTTP to the stub and sets the shared
 * context and config. ad, postClick and placeBanner build the inputs the managers take.
 * Main-looper tasks do not run by themselves here, so after each manager call run steps them with
 * replies, using the exact count of tasks it expects.
 */
package com.elvenor.advlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elvenor.advlib.__remote__.business.dspcoin.MiSuDSPCoinRewardManager;
import com.elvenor.advlib.__remote__.business.tblite.TBLiteManager;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.utils.ContextUtils;
import com.elvenor.advlib.__remote__.framework.config.ABConfigManager;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.incite.JsonUtils;
import com.elvenor.advlib.core.AdRequestParam;
import com.elvenor.advlib.ui.banner.ADBanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import adstub.AdServicesStub;

/**
 * The library's example: it does only the host app's part, then runs each job in the order the
 * SDK would, against the ad services stand-in, and prints what each gave.
 * Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static final String LAYOUT = "{\"id\":\"rootview\",\"children\":["
            + "{\"id\":\"complete_view\",\"text\":\"已完成\",\"visibility\":\"gone\"},"
            + "{\"tag\":\"retry\",\"text\":\"重试\",\"visibility\":\"gone\"}]}";
    public static AdServicesStub sStub;

    /**
     * The host's start: the stand-in is pointed at, the test hosts chosen, the context and the
     * DSP coin config handed in.
     */
    public static void start(String dspCoinConfig) throws Exception {
        // sStub is static and built once, so later start calls reuse the same server. Port 0 lets
        // the OS pick a free port, which getPort reads back.
        if (sStub == null) {
            sStub = new AdServicesStub(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sStub.getPort()));
        }
        CoreConstant.UNSTABLE_VERSION = true;
        ContextUtils.setAppContext(RuntimeEnvironment.getApplication());
        ABConfigManager.getInstance().setConfigWithName("com_lechuan_mdwz_dsp_coin_reward", dspCoinConfig);
    }

    /**
     * An ad as the SDK gets it: parsed from the server's JSON, then flagged in its stash.
     */
    public static AdsObject ad(String json, String memberId) {
        AdsObject adsObject = JsonUtils.jsonToBean(json, AdsObject.class);
        adsObject.putStash(TBLiteManager.PARAMS_TAOBAO_LITE, true);
        // memberId may be null, as in the last add-coin step of run.
        adsObject.putStash("memberid", memberId);
        return adsObject;
    }

    /**
     * A post-click URL whose callback_url names the member and task.
     */
    public static String postClick(String member, String task) {
        String callbackUrl = "http://test-backend.example/tbtj/cb?member_id=" + member + "&task=" + task;
        return "http://test-backend.example/ltao/enroll?app=advlib&callback_url="
                + URLEncoder.encode(callbackUrl, StandardCharsets.UTF_8);
    }

    /**
     * An app page: a container holding an ADBanner, which holds the Paser-built layout.
     */
    public static ADBanner placeBanner(Paser paser) throws Exception {
        Context context = ContextUtils.getAppContext();
        ADBanner banner = new ADBanner(context);
        banner.addView(paser.parse(context, new JSONObject(LAYOUT)));
        // The FrameLayout only gives the banner a parent; run prints that parent's visibility as
        // the container.
        new FrameLayout(context).addView(banner);
        return banner;
    }

    /**
     * Waits for a reply (or another task) to reach the main looper.
     */
    public static void awaitReply() throws InterruptedException {
        // Spins while nothing is queued, sleeping 10 ms a round, so 500 rounds give about 5 s
        // before it throws. It returns once a task is queued, without running it.
        for (int wait = 0; shadowOf(Looper.getMainLooper()).isIdle(); wait++) {
            if (wait == 500) {
                throw new IllegalStateException("no reply in 5 s");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs the next n replies (or other main-thread tasks) in turn, as the app's main thread would.
     */
    public static void replies(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // Each round runs exactly one task. If n is lower than the number of tasks posted, the
            // extra tasks are left for the next step; if it is higher, the call ends in the 5 s
            // timeout.
            awaitReply();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * How many requests the stand-in received that contain all the parts.
     */
    public static long count(String... parts) {
        // A line counts only if it contains every part; with no parts, allMatch is true, so every
        // request is counted.
        return sStub.received().stream().filter(line -> Arrays.stream(parts).allMatch(line::contains)).count();
    }

    public static String visibility(View view) {
        // INVISIBLE also prints as gone.
        return view.getVisibility() == View.VISIBLE ? "visible" : "gone";
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        start("{\"interval_count\":1,\"day_count\":5,\"coin_count\":100}");
        TBLiteManager tbLite = TBLiteManager.getInstance();
        Bundle extras = new Bundle();
        extras.putBoolean(TBLiteManager.PARAMS_TAOBAO_LITE, true);
        AdRequestParam request = new AdRequestParam("9000158", extras);
        String material = "{\"search_id\":\"s1\",\"idea_id\":\"i1\",\"adslot_id\":\"9000158\",\"put_type\":1,"
                + "\"native_material\":{\"tbtj_coin\":30,\"post_clk\":[\"" + postClick("m1001", "xindeng") + "\"]}}";

        // Called before any ad result; the quotes make an empty result visible.
        System.out.println("tryLoadAdFromCache: '" + tbLite.tryLoadAdFromCache(request) + "'");
        AdsObject ad = ad(material, "m1001");
        Paser paser = new Paser();
        ADBanner banner = placeBanner(paser);
        View container = (View) banner.getParent();
        tbLite.onAdResult(ad, material);
        tbLite.renderView(ad, paser, banner);
        replies(1);
        System.out.println("onAdResult, then tryLoadAdFromCache: " + tbLite.tryLoadAdFromCache(request));
        System.out.println("renderView: complete_view " + visibility(paser.getViewById("complete_view")));
        tbLite.reportPostClick(ad);
        replies(1);
        tbLite.comingFront();
        replies(2);
        System.out.println("reportPostClick, comingFront, refreshState: toast '"
                + ShadowToast.getTextOfLatestToast() + "', container " + visibility(container));
        tbLite.renderView(ad, paser, banner);
        System.out.println("renderView again: rootview " + visibility(paser.getViewById("rootview")));

        MiSuDSPCoinRewardManager dspCoin = MiSuDSPCoinRewardManager.getInstance();
        String dspAd = "{\"search_id\":\"s2\",\"idea_id\":\"i2\",\"interaction_type\":1,\"ad_type\":2,"
                + "\"dp_url\":\"app://open\",\"native_material\":{\"width\":640,\"height\":320,\"ad_src\":7}}";
        // Each pass parses a fresh AdsObject from the same JSON, so the second line shows how a
        // repeated setAdsObject differs from the first.
        for (int i = 1; i <= 2; i++) {
            AdsObject adsObject = ad(dspAd, "m1001");
            dspCoin.setAdsObject(adsObject);
            System.out.println("setAdsObject #" + i + ": misu_coin_prefix " + adsObject.getStash("misu_coin_prefix")
                    + ", style_id " + adsObject.style_id + ", isMatchStyleId " + dspCoin.isMatchStyleId());
        }
        dspCoin.reportADShow();
        dspCoin.addCoin();
        // The count must match the main-thread tasks that reportADShow and addCoin post, as
        // replies requires.
        replies(7);
        System.out.println("addCoin: toast '" + ShadowToast.getTextOfLatestToast() + "'");
        dspCoin.setAdsObject(ad(dspAd.replace("s2", "s3"), null));
        dspCoin.addCoin();
        replies(5);
        System.out.println("addCoin with no member: toast '" + ShadowToast.getTextOfLatestToast() + "'");
        System.out.println("the stand-in received:\n  " + String.join("\n  ", sStub.received()));
    }
}
