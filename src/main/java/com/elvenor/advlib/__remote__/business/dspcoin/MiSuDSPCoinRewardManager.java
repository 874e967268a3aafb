/*
 * Decides whether an insert-page ad gets the coin-reward style, then asks for the coin grant when
 * the user acts on it and reports each stage. setAdsObject must run first. It records the member
 * id and a link prefix in the ad's stash, checks the ad with isMatchCondition, throttles with
 * isNeedShow, and stores the ad that isMatchStyleId, addCoin and the report methods later read.
 * Reward settings come from an A/B config read once per instance. The daily grant count is kept in
 * UniBundle, while the total display count lives only in memory.
 */
package com.elvenor.advlib.__remote__.business.dspcoin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.core.proto.utils.ContextUtils;
import com.elvenor.advlib.__remote__.core.proto.utils.DateUtils;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.framework.config.ABConfigManager;
import com.elvenor.advlib.__remote__.framework.report.flow.ReportHelper;
import com.elvenor.advlib.__remote__.ui.incite.AddCoinToast;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.__remote__.ui.incite.TaskModel;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插页广告金币激励管理器
 */
public class MiSuDSPCoinRewardManager {

    /**
     * 插页页广告 slot_id
     */
    public static final String INSERT_PAGE_SLOT_ID = "9000157";
    /**
     * coin_style广告样式id
     */
    public static final int INSERT_PAGE_DSP_COIN_STYLE_ID = 9099004;
    /**
     * Application context, used for the toasts and reports that run from network callbacks after
     * the ad view may be gone.
     */
    private final Context mContext = ContextUtils.getAppContext();
    private static final String CONFIG_NAME = "com_lechuan_mdwz_dsp_coin_reward";
    private static final String AD_DSP_COIN_REWARD_CONFIG = "ad_dsp_coin_reward_config";
    public static final int COIN_RESOURCE_TYPE = 4508;
    /**
     * Set only by setAdsObject, so addCoin, isMatchStyleId and the report methods depend on that
     * call having happened first.
     */
    private @NonNull
    AdsObject mAdsObject;
    private static final String TRACE_TYPE = "trace_ad_style";
    private static final String REPORT_COIN_SHOW = "coinstyle_show";
    private static final String REPORT_COIN_CLICK = "coinstyle_click";
    private static final String REPORT_ADD_COIN_SUCCESS = "coinstyle_success";
    private static final String REPORT_ADD_COIN_FAIL = "coinstyle_fail";

    /**
     * 加金币间隔次数
     */
    private int mIntervalCount;
    /**
     * 每日限制次数
     */
    private int mDayLimitCount;
    /**
     * 金币数
     */
    private int mCoinCount;
    /**
     * 广告总展示次数
     */
    private int mTotalCount;
    public static final String TAG = MiSuDSPCoinRewardManager.class.getSimpleName();

    public static MiSuDSPCoinRewardManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final MiSuDSPCoinRewardManager INSTANCE = new MiSuDSPCoinRewardManager();
    }

    /**
     * If the named config is missing, all three settings stay 0. A day limit of 0 makes isNeedShow
     * return false every time.
     */
    public MiSuDSPCoinRewardManager() {
        JSONObject config = ABConfigManager.getInstance().getConfigWithName(CONFIG_NAME);
        if (config != null) {
            mIntervalCount = config.optInt("interval_count");
            mDayLimitCount = config.optInt("day_count");
            mCoinCount = config.optInt("coin_count");
        }
    }

    /**
     * Taken from the current ad's stash. isMatchCondition rejects every ad while this is empty.
     */
    private String memberId;

    /**
     * The order matters here: memberId must be assigned before isMatchCondition reads it.
     */
    public void setAdsObject(@NonNull AdsObject object) {
        memberId = (String) object.getStash("memberid");
        // DSP ads always get the "lp" prefix. Other ads get "dp" only when they carry a deep-link
        // URL.
        final boolean isDspAd = object.isDspAd();
        if (isDspAd) {
            object.putStash("misu_coin_prefix", "lp");
        } else {
            // 非DSP广告：DP样式 or LP样式
            object.putStash("misu_coin_prefix", TextUtils.isEmpty(object.getDpUrl()) ? "lp" : "dp");
        }
        if (isMatchCondition(object)) {
            // This calls the singleton's isNeedShow, so the singleton's counters are the ones that
            // advance even when this method runs on another instance.
            if (getInstance().isNeedShow()) {
                // 使用金币激励样式
                object.style_id = INSERT_PAGE_DSP_COIN_STYLE_ID;
            }
        }
        mAdsObject = object;
    }

    public int getCoinCount() {
        return mCoinCount;
    }

    /**
     * An ad matches only when all of these hold: a member id is known, the interaction type is 1,
     * the ad type is 2 or 4, and the material is at least as wide as it is tall. After that, a DSP
     * ad defers to its need_show_coin stash flag, and any other ad must have ad_src 7, 22 or 62.
     */
    public boolean isMatchCondition(@NonNull AdsObject object) {
        boolean isMatch = false;
        if (!TextUtils.isEmpty(memberId) && object.getInteractionType() == 1) {
            int adType = object.getAdType();
            boolean isMatchTemplate = adType == 2 || adType == 4;
            if (isMatchTemplate) {
                // The check uses >=, so a square image such as 300x300 counts as horizontal.
                final boolean isHorizontal = object.native_material.width >= object.native_material.height;
                if (isHorizontal) {
                    final boolean isDspAd = object.isDspAd();
                    if (isDspAd) {
                        // DSP广告由 need_show_coin 标记决定
                        isMatch = object.getStash("need_show_coin", false);
                    } else {
                        // If the native material is missing, the exception is swallowed and ad_src
                        // stays 0. Since 0 is not in the list, the ad does not match.
                        int adSrc = 0;
                        try {
                            adSrc = object.getNativeMaterial().ad_src;
                        } catch (NoSuchMaterialException e) {
                            e.printStackTrace();
                        }
                        int[] matchSrcArray = {7, 22, 62};
                        for (int matchSrc : matchSrcArray) {
                            if (adSrc == matchSrc) {
                                isMatch = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isMatch;
    }

    public boolean isMatchStyleId() {
        return mAdsObject != null ? mAdsObject.style_id == INSERT_PAGE_DSP_COIN_STYLE_ID : false;
    }

    /**
     * Every call counts as one display, even when the result is false.
     */
    public boolean isNeedShow() {
        boolean isNeedShow = false;
        mTotalCount++;
        int count = UniBundle.getInt("sp_dsp_coin_reward_count");
        // On the first call of a new day, the stored daily count is reset to 0 before the limit is
        // checked.
        boolean isNewDay = DateUtils.isNewDay(AD_DSP_COIN_REWARD_CONFIG);
        if (isNewDay) {
            count = 0;
            UniBundle.putInt("sp_dsp_coin_reward_count", 0);
        }

        // With interval_count 2 and day_count 3, only the 3rd, 6th and 9th displays qualify (total
        // % 3 == 0). With interval_count 0, every display qualifies until the daily limit is
        // reached.
        if (count < mDayLimitCount && mTotalCount % (mIntervalCount + 1) == 0) {
            // Pre-increment so the stored value counts the grant being made now.
            UniBundle.putInt("sp_dsp_coin_reward_count", ++count);
            isNeedShow = true;
        }
        return isNeedShow;
    }

    public void addCoin() {
        // The click is reported before the request goes out, so it is logged whatever the grant
        // outcome.
        reportADClick();
        TaskModel.AddCoinParams params = new TaskModel.AddCoinParams();
        params.searchId = mAdsObject.getSearchID();
        params.memberid = memberId;
        params.new_coin = mCoinCount;
        if (params.new_coin > 0) {
            // With a configured 100 coins, coin becomes ceil(100 / 6.0) = 17. When the coin count
            // is 0 or negative, coin is left unset.
            params.coin = (int) Math.ceil(params.new_coin / 6.0);
        }
        params.resourceType = COIN_RESOURCE_TYPE;
        params.moduleId = 3;
        // Derives a numeric resource id from the search ID string, so the same search ID always
        // yields the same id.
        params.resourceId = mAdsObject.getSearchID().hashCode();
        String packageName = ContextUtils.getAppContext().getPackageName();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("packageName", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the put fails, extra is still sent as the string of the empty JSON object.
        params.extra = jsonObject.toString();
        TaskModel model = new TaskModel();
        model.addCoin(params, new HttpLite.HttpCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody result) {
                String message = null;
                if (result != null) {
                    final int code = result.getCode();
                    message = result.getMessage();
                    // Only code 1 counts as success. The early return skips the failure toast
                    // below.
                    if (code == 1) {
                        new AddCoinToast(mContext).title("激励奖励").show(mCoinCount);
                        reportAddSuccess();
                        return;
                    } else {
                        reportAddFailure();
                    }
                }
                // This is reached when the result is null or the code is not 1. A null result
                // shows the generic failure text without calling reportAddFailure.
                ToastUtils.showBottomLong(mContext, TextUtils.isEmpty(message) ? "金币发放失败！" : message);
            }

            @Override
            public void onFail(Exception error) {
                // Network or parsing errors end here. They are reported as a failure and show the
                // fixed failure text.
                reportAddFailure();
                ToastUtils.showBottomLong(mContext, "金币发放失败！");
            }
        });
    }

    //region 数据回传
    public void reportADShow() {
        // Each report method sends its op1 event through the async receive-report path and also
        // sends an immediate trace through ReportHelper. Both use the stored ad, so setAdsObject
        // must have been called first.
        Map<String, String> data = new HashMap<>();
        data.put("op1", REPORT_COIN_SHOW);
        NetUtils.AsyncRcvReport(mContext, mAdsObject, TRACE_TYPE, data);
        ReportHelper.getInstance().reportImmediately(TRACE_TYPE, "eej", mAdsObject.getTraceRcvBean(), null);
    }

    public void reportADClick() {
        Map<String, String> data = new HashMap<>();
        data.put("op1", REPORT_COIN_CLICK);
        NetUtils.AsyncRcvReport(mContext, mAdsObject, TRACE_TYPE, data);
        ReportHelper.getInstance().reportImmediately(TRACE_TYPE, "eek", mAdsObject.getTraceRcvBean(), null);
    }

    public void reportAddSuccess() {
        Map<String, String> data = new HashMap<>();
        data.put("op1", REPORT_ADD_COIN_SUCCESS);
        NetUtils.AsyncRcvReport(mContext, mAdsObject, TRACE_TYPE, data);
        ReportHelper.getInstance().reportImmediately(TRACE_TYPE, "eel", mAdsObject.getTraceRcvBean(), null);
    }

    public void reportAddFailure() {
        Map<String, String> data = new HashMap<>();
        data.put("op1", REPORT_ADD_COIN_FAIL);
        NetUtils.AsyncRcvReport(mContext, mAdsObject, TRACE_TYPE, data);
        ReportHelper.getInstance().reportImmediately(TRACE_TYPE, "eem", mAdsObject.getTraceRcvBean(), null);
    }
    //endregion
}
