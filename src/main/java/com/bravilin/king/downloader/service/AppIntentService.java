/*
 * Receives push-service callbacks: a new client id is kept on the app singleton and reported to
 * the server for a logged-in user, and a pass-through JSON message of type vip_pay_success updates
 * the current user's VIP expiry time. The push SDK calls these methods, which share state only
 * through KingApp's push id and auth context. The remaining callbacks do nothing.
 */
package com.bravilin.king.downloader.service;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.tencent.bugly.crashreport.BuglyLog;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.api.ApiClient;
import com.bravilin.king.downloader.bean.AuthContext;

import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class AppIntentService extends GTIntentService {
    public static final String TAG = "AppIntentService";

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        // The id is stored whether or not a user is logged in; the server is told about it only
        // when an auth context exists.
        KingApp.SharedInstance().setPushId(clientId);
        if (KingApp.SharedInstance().getAuthContext() != null) {
            // The request runs on the io scheduler and is observed on computation; both the
            // response and any error are discarded, so a failed report is not retried here.
            ApiClient.getInstance().auth().receivedPushId(clientId)
                    .observeOn(Schedulers.computation())
                    .subscribeOn(Schedulers.io())
                    .subscribe(simpleResponse -> {
                    }, throwable -> {
                    });
        }
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        // A message without a payload is logged and dropped.
        if (payload == null) {
            BuglyLog.e(TAG, "透传消息为空");
            return;
        }
        String data = new String(payload);
        String text = "接收到透传消息:" + data;
        try {
            JSONObject obj = new JSONObject(new String(payload));
            // Any other msgType is ignored; a missing msgType, uid or vipExpireTime makes the JSON
            // getters throw, which ends in the catch below.
            if ("vip_pay_success".equals(obj.getString("msgType")) ) {
                String uid = obj.getString("uid");
                long vipExpireTime = obj.getLong("vipExpireTime");
                AuthContext authContext = KingApp.SharedInstance().getAuthContext();
                if (authContext == null) {
                    return;
                }
                // A payment for a uid other than the logged-in one is logged and dropped, so the
                // expiry time is only applied to the matching user.
                if (!authContext.getUid().equals(uid)) {
                    BuglyLog.e(TAG, "支付成功用户非当前客户端登录用户");
                    return;
                }
                authContext.setVipExpireTime(vipExpireTime);
                // The changed context is passed back through setAuthContext rather than only being
                // changed in place.
                KingApp.SharedInstance().setAuthContext(authContext);
            }
        } catch (Exception e) {
            BuglyLog.e(TAG, "解析服务端透传消息异常", e);
        }
    }

    /**
     * Online state, command results, notification arrival and clicks, and the service pid are
     * received but not acted on.
     */
    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }
}
