package king

import android.os.Message
import com.alipay.sdk.app.PayTask
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.entity.BaseResponse
import com.bravilin.king.downloader.ui.activity.VipActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.util.Date
import kotlin.concurrent.thread

/**
 * The created order: it becomes the screen's current order, one more payment is pending, and the
 * order goes to WeChat Pay (the OpenSDK) or to Alipay's SDK. Either answer comes back as event 3
 * (a BaseResp; Alipay's result is told in the same codes). A failed order ends the wait with the error.
 */
class VipOrderObserver(private val activity: VipActivity) : (BaseResponse<*>) -> Unit {
    override fun invoke(response: BaseResponse<*>) {
        val order = response.data as VipOrder?
        if (!response.isSuccess || order == null) {
            activity.hideLoading()
            activity.showError(response)
            return
        }
        activity.curVipOrder = order
        activity.pendingPayCount++
        if (order.payType == "wxpay") {
            val request = PayReq().apply {
                appId = AppComponent.WECHAT_APP_ID
                partnerId = order.partnerId
                prepayId = order.prepayId
                nonceStr = order.nonceStr
                timeStamp = order.timeStamp
                packageValue = order.packageValue
                sign = order.sign
            }
            if (!activity.wxApi.sendReq(request)) payAnswer(BaseResp.ErrCode.ERR_COMM)
        } else {
            thread {
                val status = PayTask(activity).payV2(order.orderInfo, true)?.get("resultStatus")
                payAnswer(
                    when (status) {
                        "9000", "8000" -> BaseResp.ErrCode.ERR_OK
                        "6001" -> BaseResp.ErrCode.ERR_USER_CANCEL
                        else -> BaseResp.ErrCode.ERR_COMM
                    }
                )
            }
        }
    }

    private fun payAnswer(errCode: Int) = EventCenter.instance().post(Message.obtain(null, 3, PayResp().also { it.errCode = errCode }))
}

/** The order's status: paid, the user is read again and the screen closes; otherwise the payment failed. */
class VipOrderStateObserver(private val activity: VipActivity) : (BaseResponse<*>) -> Unit {
    override fun invoke(response: BaseResponse<*>) {
        activity.hideLoading()
        when {
            !response.isSuccess -> activity.showError(response)
            (response.data as VipOrderState?)?.paid == true -> {
                activity.userViewModel.refreshUserInfo()
                activity.showToast(activity.getString(R.string.vip_pay_success))
                activity.finish()
            }

            else -> activity.showToast(activity.getString(R.string.vip_pay_failed))
        }
    }
}

/** Shows the signed-in user's VIP expiry, or that there is none. */
class VipInfoObserver(private val activity: VipActivity) : (BaseResponse<*>) -> Unit {
    override fun invoke(response: BaseResponse<*>) {
        val user = response.data as UserInfo? ?: return
        activity.binding.tvVipInfo.text = if (user.vipExpireTime > 0) {
            activity.getString(R.string.mine_vip_expire_time, DateUtils.createDateFormat().apply { applyPattern("yyyy/MM/dd") }.format(Date(user.vipExpireTime)))
        } else {
            activity.getString(R.string.settings_no_vip_desc)
        }
    }
}
