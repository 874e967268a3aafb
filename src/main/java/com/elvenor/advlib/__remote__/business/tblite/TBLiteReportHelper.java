/*
 * Sends a custom report marking a failed post-click attribution, with op1 POST_CLICK_FAIL and type
 * tb_lite, for the given TraceRcvBean.
 */
package com.elvenor.advlib.__remote__.business.tblite;

import com.elvenor.advlib.__remote__.core.proto.utils.FactoryUtils;
import com.elvenor.advlib.__remote__.ui.incite.TraceRcvBean;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.Map;

public class TBLiteReportHelper {

    public static void reportPostClickFail(TraceRcvBean traceRcvBean) {
        Map<String, String> customParams = new FactoryUtils.MapFactory<String, String>()
                .append("op1", "POST_CLICK_FAIL")
                .append("opt_lyr", "android_cpc_sdk_custom")
                .getMap();
        NetUtils.AsyncRcvReport(null, traceRcvBean, "tb_lite", customParams);
    }
}
