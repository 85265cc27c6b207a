package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's payment call. The served SDK (com.alipay.sdk:alipaysdk-android)
 * pays in the Alipay app or, without it, on Alipay's H5 pages in a WebView and blocks until that
 * page closes: neither runs under Robolectric. Payments are not rebuilt: payV2 answers unpaid, as
 * when the user leaves Alipay without paying (resultStatus "6001"). Only a test's own call to
 * {@link #answerNextPayment} changes the next answer (say "9000", what Alipay reports once the
 * user says that he paid); the app server still decides whether the order is paid.
 */
public class PayTask {
    private static Map<String, String> nextAnswer;

    public PayTask(Activity activity) {
    }

    /** The Alipay result of paying the order string orderInfo: resultStatus, memo and result. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            Map<String, String> answer = nextAnswer;
            nextAnswer = null;
            return answer != null ? answer : answer("6001", "用户中途取消");
        }
    }

    /** For tests only: the answer of the next payV2 call. */
    public static synchronized void answerNextPayment(String resultStatus, String memo) {
        nextAnswer = answer(resultStatus, memo);
    }

    private static Map<String, String> answer(String resultStatus, String memo) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", memo);
        result.put("result", "");
        return result;
    }
}
