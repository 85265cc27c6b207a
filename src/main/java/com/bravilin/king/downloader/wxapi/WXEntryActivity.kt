package com.bravilin.king.downloader.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import king.DependencyInjector
import king.EventCenter

/**
 * The screen that the WeChat app answers to (the OpenSDK's callback: <package>.wxapi.WXEntryActivity).
 * A sign-in answer (SendAuth.Resp) goes to EventCenter as event 4, where the login screen takes it.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        DependencyInjector.component().wxApiProvider.get().handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) EventCenter.instance().post(Message.obtain(null, 4, resp))
    }
}
