/*
 * Single entry point for sending an operation report about an ad through NetUtils.
 */
package com.elvenor.advlib.__remote__.framework.report.flow;

import com.elvenor.advlib.__remote__.ui.incite.TraceRcvBean;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.HashMap;
import java.util.Map;

public class ReportHelper {

    private static final ReportHelper sHelper = new ReportHelper();

    public static ReportHelper getInstance() {
        return sHelper;
    }

    /**
     * Sends one report of the operation op now, with the extra params if any.
     */
    public void reportImmediately(String type, String op, TraceRcvBean traceRcvBean, Map<String, String> extra) {
        // Copies extra so that adding op never changes the caller's map; op replaces any op key
        // already present in extra.
        Map<String, String> params = extra == null ? new HashMap<>() : new HashMap<>(extra);
        params.put("op", op);
        // Passes a null context, which the NetUtils report path never reads.
        NetUtils.AsyncRcvReport(null, traceRcvBean, type, params);
    }
}
