/*
 * Tracks a per-user reward task for ads flagged with the PARAMS_TAOBAO_LITE stash key and drives
 * the banner UI from it, as a lazily created singleton. onAdResult and comingFront fetch task
 * state from HOST into stateMap, keyed by put type and member id. renderView and the refresh
 * callback then hide the ad once the coin is granted, show the complete view when the task is
 * done, and request the coin through addCoin. reportPostClick separately posts attribution
 * callbacks with up to three attempts and a manual retry button, and a successful post makes the
 * next comingFront refresh state for the last ad seen. Raw ad material is cached per slot and
 * reused through tryLoadAdFromCache.
 */
package com.elvenor.advlib.__remote__.business.tblite;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.elvenor.advlib.__remote__.business.AdMaterialCacheManager;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.utils.ContextUtils;
import com.elvenor.advlib.__remote__.core.proto.utils.FactoryUtils;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.AdsObjectHelper;
import com.elvenor.advlib.__remote__.ui.incite.AddCoinToastNew;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.JsonUtils;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;
import com.elvenor.advlib.__remote__.ui.incite.TraceRcvBean;
import com.elvenor.advlib.__remote__.utils.LogMan;
import com.elvenor.advlib.__remote__.utils.Preconditions;
import com.elvenor.advlib.core.AdRequestParam;
import com.elvenor.advlib.ui.banner.ADBanner;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TBLiteManager {

    private static TBLiteManager sManager;
    public static String PARAMS_TAOBAO_LITE = "taobao_lite";
    public static String PARAMS_TELEPHONE = "telephone";
    /**
     * Keyed by getFirstKey or getSecondKey of the member id. Pair.first is the server's
     * is_callback (task complete) and Pair.second its is_reward (coin granted); a missing entry
     * counts as both false.
     */
    private ConcurrentHashMap<String, Pair<Boolean, Boolean>> stateMap = new ConcurrentHashMap<>();
    /**
     * Per ad slot. It is true after tryLoadAdFromCache served that slot, so the next onAdResult
     * does not write material back to the cache.
     */
    private ConcurrentHashMap<String, Boolean> mUseCache = new ConcurrentHashMap<>();
    private static String HOST_TEST = "http://test-backend.example/external/tbtj/callback_log";
    private static String HOST_PRD = "https://prod-api.example/external/tbtj/callback_log";
    /**
     * Chosen once at class load from CoreConstant.UNSTABLE_VERSION; refreshState posts member and
     * slot ids here.
     */
    private static String HOST = CoreConstant.UNSTABLE_VERSION ? HOST_TEST : HOST_PRD;
    /**
     * Set in reportPostClick before each attribution post and read by reportClickFail when the
     * attempts run out, to send the failure report.
     */
    private TraceRcvBean mTraceRcvBean;
    private static String TAOBAO_LITE_FIRST = "taobao_lite_first";
    private static String TAOBAO_LITE_SECOND = "taobao_lite_sencond";
    /**
     * Last flagged ad passed to onAdResult; comingFront refreshes state for this ad.
     */
    private AdsObject mAdsObject;
    /**
     * Weak so the singleton, held in a static field, does not keep the banner views alive; every
     * use checks get() for null.
     */
    private WeakReference<View> mWeakCompleteView;
    /**
     * Written from the attribution HTTP callback and consumed by comingFront; volatile makes the
     * write visible to the thread that calls comingFront.
     */
    private volatile boolean isPostClickSuccess;
    /**
     * Time of the last successful coin toast, 0 until one is shown; addCoin compares against it
     * before showing failure toasts.
     */
    private long mLastToastTime;

    private TBLiteManager() {
    }

    /**
     * Double-checked lazy creation: the outer check skips locking once the instance exists, and
     * the inner check inside the lock stops two threads from each creating one.
     */
    public static TBLiteManager getInstance() {
        if (sManager == null) {
            synchronized (TBLiteManager.class) {
                if (sManager == null) {
                    sManager = new TBLiteManager();
                }
            }
        }

        return sManager;
    }

    /**
     * Adjusts a freshly rendered banner from the stateMap entries already held and makes no
     * request. Ads without the flag or without a member id are left untouched. It remembers
     * complete_view for later callbacks. If the coin is already granted, the root view is hidden
     * at once and the ad container later; if the task is complete but unrewarded, the complete
     * view is shown.
     */
    public void renderView(@NonNull AdsObject adsObject, @NonNull Paser paser, View adBanner) {
        String memberId = getMemberId(adsObject);
        if (!isTaoBaoLite(adsObject) || TextUtils.isEmpty(memberId)) {
            return;
        }
        LogMan.wqculog("淘宝特价版：渲染");
        View completeView = paser.getViewById("complete_view");
        View rootView = paser.getViewById("rootview");
        mWeakCompleteView = new WeakReference<>(completeView);
        if (isAddCoin(adsObject, memberId)) {
            rootView.setVisibility(View.GONE);
            // Posted to the main handler, so hideAD runs on the main thread after renderView has
            // returned.
            HandlerUtil.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    hideAD(completeView);
                }
            });
        } else if (isComplete(adsObject, memberId)) {
            completeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For every post_clk URL, moves callback_url out of the query into a URL-encoded form body
     * passed through the hl_req_body_proto and hl_form_params headers. It then posts to the URL
     * rebuilt from scheme, host, path and the remaining query. For example a query
     * a=1&callback_url=c posts to path?a=1 with form body callback_url=c. Any exception, such as
     * from a malformed URL, is caught outside the loop, so later entries are not sent.
     */
    public void reportPostClick(@NonNull AdsObject adsObject) {
        if (adsObject.native_material == null) {
            return;
        }
        try {
            // 归因上报
            List<String> postClk = adsObject.native_material.post_clk;
            if (Preconditions.isNotBlank(postClk)) {
                for (String clk : postClk) {
                    URI uri = URI.create(clk);
                    String rawQuery = uri.getRawQuery();
                    Map<String, Object> ps = HttpLite.generateParams(rawQuery);
                    Object callBackUrl = ps.remove("callback_url");
                    String postQuery = "callback_url=" + URLEncoder.encode((String) callBackUrl);
                    rawQuery = HttpLite.flattenParams(ps);
                    String postUrl = uri.getScheme() + "://" + uri.getHost() + uri.getPath() + "?" + rawQuery;
                    Map headers = new FactoryUtils.MapFactory<String, String>()
                            .append("hl_req_body_proto", "x-www-form-urlencoded")
                            .append("hl_form_params", postQuery)
                            .getMap();
                    mTraceRcvBean = new TraceRcvBean(adsObject.getSearchID(), adsObject.getIdeaId());
                    postClickUrl(postUrl, headers, 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one attempt numbered curCount. Success needs ltao_enrollment_report_response with
     * is_success true; it then sets isPostClickSuccess and hides any retry button. A missing or
     * unsuccessful report body, or a transport failure, goes to reportClickFail. A null parsed
     * response ends the chain with no retry.
     */
    private void postClickUrl(final String postUrl, final Map headers, final int curCount) {
        HttpLite.get().doPost(postUrl, headers, new HttpLite.HttpCallback<TBLiteClickResponse>() {
            @Override
            public void onSuccess(TBLiteClickResponse tbLiteClickResponse) {
                if (tbLiteClickResponse == null) {
                    return;
                }
                TBLiteClickResponse.LtaoEnrollmentReportResponseBean reportResponse = tbLiteClickResponse.getLtao_enrollment_report_response();
                if (reportResponse == null || !reportResponse.isIs_success()) {
                    TBLiteClickResponse.ErrorResponseBean errorResponse = tbLiteClickResponse.getError_response();
                    if (errorResponse != null) {
                        LogMan.wqculog("淘宝特价版归因上报失败,失败信息：");
                        try {
                            LogMan.wqculog(false, JsonUtils.beanToJson(errorResponse));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    reportClickFail(postUrl, headers, curCount);
                } else {
                    LogMan.wqculog("淘宝特价版归因上报成功:" + reportResponse.getRequest_id());
                    isPostClickSuccess = true;
                    View retryBtn = getRetryBtn();
                    if (retryBtn != null) {
                        retryBtn.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                reportClickFail(postUrl, headers, curCount);
            }
        });
    }

    /**
     * Retries while curCount is below 3, so the automatic chain makes attempts 1, 2 and 3. After
     * the third failure it sends the failure report, shows a toast and reveals the retry button.
     * The button's click starts at count 3, so each tap makes exactly one attempt and, on failure,
     * repeats this report, toast and button setup.
     */
    private void reportClickFail(final String postUrl, final Map headers, final int curCount) {
        if (curCount < 3) {
            postClickUrl(postUrl, headers, curCount + 1);
        } else {
            LogMan.wqculog("淘宝特价版归因上报失败");
            TBLiteReportHelper.reportPostClickFail(mTraceRcvBean);
            ToastUtils.showBottomLong(ContextUtils.getAppContext(), "网络异常，请点击重试");
            final View retry = getRetryBtn();
            if (retry != null) {
                retry.setVisibility(View.VISIBLE);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postClickUrl(postUrl, headers, 3);
                    }
                });
            }
        }
    }

    /**
     * Finds the view tagged retry under complete_view's parent. Returns null when no complete view
     * is remembered or it has been collected.
     */
    private View getRetryBtn() {
        View retry = null;
        if (mWeakCompleteView != null && mWeakCompleteView.get() != null) {
            View completeView = mWeakCompleteView.get();
            retry = ((ViewGroup) completeView.getParent()).findViewWithTag("retry");
        }
        return retry;
    }

    private boolean isComplete(@NonNull AdsObject adsObject, String memberId) {
        Pair<Boolean, Boolean> statePair = getStatePair(adsObject, memberId);
        return statePair == null ? false : statePair.first;
    }

    private boolean isAddCoin(@NonNull AdsObject adsObject, String memberId) {
        Pair<Boolean, Boolean> statePair = getStatePair(adsObject, memberId);
        return statePair == null ? false : statePair.second;
    }

    /**
     * Picks the entry by put type: 1 uses the first key and 2 the second. Any other type logs and
     * returns null, so isComplete and isAddCoin both report false.
     */
    private Pair<Boolean, Boolean> getStatePair(@NonNull AdsObject adsObject, String memberId) {
        int putType = adsObject.getPutType();
        Pair<Boolean, Boolean> statePair = null;
        if (putType == 1) {
            statePair = stateMap.get(getFirstKey(memberId));
        } else if (putType == 2) {
            statePair = stateMap.get(getSecondKey(memberId));
        } else {
            LogMan.wqculog("淘宝特价版：非拉新和拉活");
        }
        return statePair;
    }

    /**
     * Refreshes state for flagged ads and caches the raw material unless this slot was just served
     * from cache.
     */
    public void onAdResult(@NonNull AdsObject adsObject, String adMaterial) {
        if (isTaoBaoLite(adsObject)) {
            mAdsObject = adsObject;
            refreshState(adsObject);
            // 缓存处理
            Boolean isCache = mUseCache.get(adsObject.getAdslotId());
            // The flag is read, then reset to false, so only the one result right after a cache
            // hit skips the write. A hit sets it true, the next onAdResult skips caching and
            // clears it, and the result after that is cached again.
            mUseCache.put(adsObject.getAdslotId(), false);
            if (isCache == null || !isCache) {
                AdMaterialCacheManager.getInstance().putAdMaterialToCache(adsObject.getAdslotId(), adMaterial);
            }
        }
    }

    /**
     * Returns cached material for a flagged request's slot, passing 3,600,000 ms (one hour) to the
     * cache lookup. An unflagged request or one with no slot id gets an empty string. It records
     * whether non-empty material was found, which onAdResult uses to skip re-caching it.
     */
    public String tryLoadAdFromCache(AdRequestParam adRequestParam) {
        if (isTaoBaoLite(adRequestParam)) {
            String adSlotId = getAdSlotId(adRequestParam);
            if (!TextUtils.isEmpty(adSlotId)) {
                String adMaterial = AdMaterialCacheManager.getInstance().getAdMaterialFromCache(adSlotId, 60 * 60 * 1000L);
                mUseCache.put(adSlotId, !TextUtils.isEmpty(adMaterial));
                return adMaterial;
            }
        }
        return "";
    }

    /**
     * Runs the pending refresh once per successful attribution post. The flag is cleared before
     * tryFinish, so repeated calls do nothing until another post succeeds.
     */
    public void comingFront() {
        if (isPostClickSuccess) {
            isPostClickSuccess = false;
            tryFinish(mAdsObject);
        }
    }

    private String getAdSlotId(AdRequestParam adRequestParam) {
        if (adRequestParam == null) {
            return "";
        }
        return adRequestParam.getAdslotID();
    }

    /**
     * Refreshes only for a flagged ad with a member id whose coin is not already recorded; the
     * last check repeats refreshState's own guard.
     */
    private void tryFinish(AdsObject adsObject) {
        if (adsObject == null) {
            return;
        }
        String memberId = getMemberId(adsObject);
        if (!isTaoBaoLite(adsObject) || TextUtils.isEmpty(memberId) || isAddCoin(adsObject, memberId)) {
            return;
        }
        refreshState(adsObject);
    }

    /**
     * Reads the boolean stash flag from the ad. The request overload below reads the same key from
     * the request's extra bundle and gives false when the bundle is absent.
     */
    public boolean isTaoBaoLite(@NonNull AdsObject adsObject) {
        return adsObject.getStash(PARAMS_TAOBAO_LITE, false);
    }

    public boolean isTaoBaoLite(@NonNull AdRequestParam adRequestParam) {
        Bundle extraBundle = adRequestParam.getExtraBundle();
        return extraBundle != null ? extraBundle.getBoolean(PARAMS_TAOBAO_LITE, false) : false;
    }

    /**
     * Posts member_id and adslot_id to HOST unless the coin is already recorded for this ad's put
     * type, so a granted reward stops all further requests for it while the process lives. On code
     * 0 it replaces both pairs for the member, one per put type, from the xindeng and cideng
     * sections. It then acts for this ad's put type: hide the ad if rewarded, otherwise request
     * the coin if complete.
     */
    public void refreshState(AdsObject adsObject) {
        if (adsObject == null || !isTaoBaoLite(adsObject)) {
            return;
        }
        LogMan.wqculog("刷新淘宝特价版任务状态");
        final String memberId = getMemberId(adsObject);
        String adslotId = adsObject.getAdslotId();
        if (TextUtils.isEmpty(memberId)) {
            LogMan.wqculog("淘宝特价版：用户id为空");
            return;
        }
        if (isAddCoin(adsObject, memberId)) {
            return;
        }
        Map params = new HashMap<>();
        params.put("member_id", memberId);
        params.put("adslot_id", adslotId);
        HttpLite.get().doPost(HOST, params, new HttpLite.HttpCallback<TBState>() {
            @Override
            public void onSuccess(TBState tbState) {
                if (tbState == null) {
                    return;
                }
                LogMan.wqculog("淘宝特价版任务状态返回:");
                try {
                    LogMan.wqculog(false, JsonUtils.beanToJson(tbState));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (tbState.getCode() == 0) {
                    TBState.DataBean data = tbState.getData();
                    if (data == null) {
                        return;
                    }
                    // Example: xindeng with is_callback true and is_reward false stores (true,
                    // false) under the first key, so an ad with put type 1 is complete but
                    // unrewarded and goes to addCoin. Missing sections come back as empty beans
                    // and store (false, false).
                    Pair<Boolean, Boolean> statePair = new Pair<>(data.getXindeng().isIs_callback(), data.getXindeng().isIs_reward());
                    stateMap.put(getFirstKey(memberId), statePair);
                    statePair = new Pair<>(data.getCideng().isIs_callback(), data.getCideng().isIs_reward());
                    stateMap.put(getSecondKey(memberId), statePair);
                    if (isAddCoin(adsObject, memberId)) {
                        if (mWeakCompleteView != null && mWeakCompleteView.get() != null) {
                            hideAD(mWeakCompleteView.get());
                        }
                    } else if (isComplete(adsObject, memberId)) {
                        addCoin(data, adsObject);
                    }
                }
            }
        });
    }

    /**
     * Requests the coin URL of the section that matches the put type; other put types or an empty
     * URL make no request. Response code 1 counts as granted. Any other code, or a transport
     * failure, goes to addCoinFail, with a toast only when mLastToastTime allows it.
     */
    private void addCoin(@NonNull TBState.DataBean data, @NonNull AdsObject adsObject) {
        String addUrl = "";
        int putType = adsObject.getPutType();
        if (putType == 1) {
            addUrl = data.getXindeng().getCoin_url();
        } else if (putType == 2) {
            addUrl = data.getCideng().getCoin_url();
        }
        if (TextUtils.isEmpty(addUrl)) {
            return;
        }
        final String coinUrl = addUrl;
        HttpLite.get().doGet(addUrl, null, new HttpLite.HttpCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                if (responseBody == null) {
                    return;
                }
                if (responseBody.getCode() == 1) {
                    addCoinSuccess(adsObject);
                } else {
                    if (System.currentTimeMillis() - mLastToastTime < 5000) {
                        ToastUtils.showShort(ContextUtils.getAppContext(), responseBody.getMessage());
                    }
                    addCoinFail(coinUrl, adsObject);
                }
            }

            @Override
            public void onFail(Exception e) {
                if (System.currentTimeMillis() - mLastToastTime < 5000) {
                    ToastUtils.showShort(ContextUtils.getAppContext(), "加金币失败");
                }
                addCoinFail(coinUrl, adsObject);
            }
        });
    }

    /**
     * Does nothing, not even a state update, when native_material is null. Otherwise it shows the
     * coin toast with tbtj_coin and hides the ad. It also records (true, true) locally for the put
     * type, so later refreshState and tryFinish calls return early without a request.
     */
    private void addCoinSuccess(@NonNull AdsObject adsObject) {
        if (adsObject.native_material != null) {
            mLastToastTime = System.currentTimeMillis();
            new AddCoinToastNew(ContextUtils.getAppContext()).show(adsObject.native_material.tbtj_coin, "领取成功");
            if (mWeakCompleteView != null && mWeakCompleteView.get() != null) {
                hideAD(mWeakCompleteView.get());
            }
            int putType = adsObject.getPutType();
            if (putType == 1) {
                stateMap.put(getFirstKey(getMemberId(adsObject)), new Pair<>(true, true));
            } else if (putType == 2) {
                stateMap.put(getSecondKey(getMemberId(adsObject)), new Pair<>(true, true));
            }
        }
    }

    /**
     * Hides the parent of the ADBanner that holds the view, not the banner itself. Nothing happens
     * if no banner is found or the parent is not a View.
     */
    private void hideAD(View view) {
        ADBanner adBanner = AdsObjectHelper.getADBanner(view);
        if (adBanner == null) {
            return;
        }
        ViewParent adBannerParent = adBanner.getParent();
        if (adBannerParent instanceof View) {
            ((View) adBannerParent).setVisibility(View.GONE);
        }
    }

    /**
     * Shows complete_view and makes each tap retry the same coin URL once. Code 1 goes to
     * addCoinSuccess and anything else toasts. The listener replaces any earlier one on that view.
     */
    private void addCoinFail(final String coinUrl, final AdsObject adsObject) {
        if (mWeakCompleteView != null && mWeakCompleteView.get() != null) {
            mWeakCompleteView.get().setVisibility(View.VISIBLE);
            mWeakCompleteView.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HttpLite.get().doGet(coinUrl, null, new HttpLite.HttpCallback<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody responseBody) {
                            if (responseBody == null) {
                                return;
                            }
                            if (responseBody.getCode() == 1) {
                                addCoinSuccess(adsObject);
                            } else {
                                ToastUtils.showShort(ContextUtils.getAppContext(), "加金币失败");
                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            ToastUtils.showShort(ContextUtils.getAppContext(), "加金币失败");
                        }
                    });
                }
            });
        }
    }

    /**
     * Member id from the ad's memberid stash entry, or an empty string, which every caller treats
     * as no user.
     */
    private String getMemberId(AdsObject adsObject) {
        return adsObject.getStash("memberid", "");
    }

    /**
     * Second-key entries hold cideng state used for put type 2; first-key entries hold xindeng
     * state for put type 1.
     */
    private String getSecondKey(String memberId) {
        return TAOBAO_LITE_SECOND + memberId;
    }

    private String getFirstKey(String memberId) {
        return TAOBAO_LITE_FIRST + memberId;
    }
}
