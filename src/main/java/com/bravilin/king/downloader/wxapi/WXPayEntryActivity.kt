package com.bravilin.king.downloader.wxapi

import android.os.Message
import com.tencent.mm.opensdk.modelbase.BaseResp
import king.EventCenter

/** The screen that WeChat Pay answers to (<package>.wxapi.WXPayEntryActivity): the answer goes to EventCenter as event 3. */
class WXPayEntryActivity : WXEntryActivity() {
    override fun onResp(resp: BaseResp) {
        EventCenter.instance().post(Message.obtain(null, 3, resp))
    }
}
