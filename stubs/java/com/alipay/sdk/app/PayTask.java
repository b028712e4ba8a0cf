// Stand-in for Alipay's PayTask (com.alipay.sdk.app.PayTask): the payment service can't be reached here, so every
// payment answers unpaid (resultStatus 6001, the user left the payment) and hands back the order it was given.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static final String UNPAID = "6001";

    public PayTask(Activity activity) {
    }

    // v1：返回 resultStatus={..};memo={..};result={..}
    public String pay(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> map = payV2(orderInfo, isShowPayLoading);
        return "resultStatus={" + map.get("resultStatus") + "};memo={" + map.get("memo") + "};result={" + map.get("result") + "}";
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("resultStatus", UNPAID);
        map.put("memo", "用户中途取消");
        map.put("result", orderInfo);
        return map;
    }
}
