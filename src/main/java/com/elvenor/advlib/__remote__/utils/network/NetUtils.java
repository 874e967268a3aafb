/*
 * Sends ad reports as form posts through HttpLite to a host picked at class load from the build
 * flag. It adds the report type and the ad's ids to the caller's params.
 */
package com.elvenor.advlib.__remote__.utils.network;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.__remote__.ui.incite.TraceRcvBean;
import com.elvenor.advlib.__remote__.utils.LogMan;

import java.util.HashMap;
import java.util.Map;

public class NetUtils {

    private static String HOST_TEST = "http://test-backend.example/report";
    private static String HOST_PRD = "https://prod-api.example/report";
    private static String HOST = CoreConstant.UNSTABLE_VERSION ? HOST_TEST : HOST_PRD;

    public static void AsyncRcvReport(Context context, AdsObject adsObject, String type, Map<String, String> params) {
        // Takes the ad's ids through a new TraceRcvBean built from the ad.
        AsyncRcvReport(context, adsObject.getTraceRcvBean(), type, params);
    }

    /**
     * Sends one report of the given type with the ad's search and idea ids, off the main thread.
     */
    public static void AsyncRcvReport(Context context, TraceRcvBean traceRcvBean, String type, Map<String, String> params) {
        // Copies params so the added keys never touch the caller's map. type, search_id and
        // idea_id replace any entries the caller gave under those names.
        Map<String, String> report = new HashMap<>(params);
        report.put("type", type);
        // Without a bean, the report goes out with no ad ids.
        if (traceRcvBean != null) {
            report.put("search_id", traceRcvBean.getSearchId());
            report.put("idea_id", traceRcvBean.getIdeaId());
        }
        // Only success is logged here; a failure falls to HttpCallback's default error log, and
        // the report is not retried.
        HttpLite.get().doPost(HOST, report, new HttpLite.HttpCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                LogMan.wqculog("上报成功：" + type);
            }
        });
    }
}
