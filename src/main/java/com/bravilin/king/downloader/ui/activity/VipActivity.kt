/*
 * Screen where a signed-in user picks a VIP plan and a payment method, then starts an order. App
 * config decides the plan list and which of the two payment options are shown. VipViewModel tasks
 * load VIP info and create orders, and their LiveData results come back through observer wrappers
 * that receive this activity as the VipView. Payment results arrive as EventCenter messages with
 * code 3 in handleMessage, which on success asks the view model for the status of curVipOrder.
 * Registration with EventCenter happens in onCreate and is undone for every key in onDestroy.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.entity.BaseResponse
import king.ActivityVipBinding
import king.AppComponent
import king.AppConfig
import king.AppConfigObserver
import king.AppConfigViewModel
import king.CreateVipOrderTask
import king.DependencyInjector
import king.LiveDataObserver
import king.LoadVipInfoTask
import king.ExtractCallback
import king.EventCenter
import king.MessageHandler
import king.UserViewModel
import king.VipInfoObserver
import king.VipOrder
import king.VipOrderObserver
import king.VipOrderStateObserver
import king.VipPlan
import king.VipPlanAdapter
import king.VipPlanClickListener
import king.VipPlanItemDecoration
import king.VipResumeTask
import king.VipView
import king.VipViewModel
import king.addObserver
import king.dismissLoadingDialog
import king.finishOnClick
import king.showErrorResponse
import king.showLoadingDialog
import king.toast
import king.setVisibleIf
import kotlinx.coroutines.launch

class VipActivity : AppCompatActivity(), AppConfigObserver, View.OnClickListener, VipView, MessageHandler {
    companion object {}

    /**
     * Must be assigned before a successful payment result reaches handleMessage, because reading
     * an unset lateinit property throws.
     */
    lateinit var curVipOrder: VipOrder
    lateinit var vipViewModel: VipViewModel
    lateinit var userViewModel: UserViewModel

    lateinit var binding: ActivityVipBinding

    lateinit var wxApi: IWXAPI

    lateinit var appConfigViewModel: AppConfigViewModel

    /**
     * Plans from the latest app config; onClick orders whichever one is flagged selected.
     */
    var payWays = listOf<VipPlan>()

    val payWayAdapter = VipPlanAdapter(VipPlanClickListener(this))

    val payWayList = arrayListOf<Any>()
    /**
     * One of "alipay", "wxpay" or "none"; the pay button does nothing while it is "none".
     */
    var payType = "none"
    /**
     * Checked against zero after each payment result, so cancel and failure feedback appears only
     * when the count reaches exactly zero.
     */
    var pendingPayCount = 0
    override val context: Context
        get() = this


    /**
     * With payType "none", both options show as unselected.
     */
    fun updatePayWaySelection() {
        binding.tvVipPayWayAlipay.isSelected = payType == "alipay"
        binding.tvVipPayWayWechat.isSelected = payType == "wxpay"
    }

    override fun showToast(msg: String) {
        toast(msg)
    }

    override fun onAppConfigChanged(appConfig: AppConfig) {
        payWays = appConfig.vipConfig.plans
        // Each config change resets the selection to the first plan; an empty list leaves nothing
        // selected, and onClick then returns before ordering.
        payWays.forEachIndexed { index, payWayBean ->
            payWayBean.selected = index == 0
        }

        payWayAdapter.items = payWays
        payWayAdapter.notifyDataSetChanged()

        appConfig.payWayConfig.also { payArgs ->
            binding.tvVipPayWayAlipay.setVisibleIf(payArgs.alipayEnabled)
            binding.tvVipPayWayWechat.setVisibleIf(payArgs.wechatEnabled)
            // Alipay wins when both methods are enabled; if neither is, the earlier choice is
            // kept.
            payType = when {
                payArgs.alipayEnabled -> "alipay"
                payArgs.wechatEnabled -> "wxpay"
                else -> payType
            }
            // The pay button sits below the last visible pay way
            (binding.btnPay.layoutParams as ConstraintLayout.LayoutParams).also { lp ->
                if (payArgs.alipayEnabled) {
                    lp.topToBottom = binding.tvVipPayWayAlipay.id
                }
                // Checked after Alipay, so with both enabled the button ends up anchored under the
                // WeChat option; with neither enabled the constraint is left unchanged.
                if (payArgs.wechatEnabled) {
                    lp.topToBottom = binding.tvVipPayWayWechat.id
                }
            }
        }
        updatePayWaySelection()
    }

    override fun onClick(v: View?) {
        when (v) {
            binding.tvVipPayWayAlipay -> {
                payType = "alipay"
                updatePayWaySelection()
            }
            binding.tvVipPayWayWechat -> {
                payType = "wxpay"
                updatePayWaySelection()
            }
            binding.btnPay -> {
                // A logged-out user is sent to the login screen and no order is created.
                if (userViewModel.loginState.user == null) {
                    startActivity(Intent(this, LoginActivity::class.java))
                    return
                }

                if (payType == "none") {
                    return
                }

                // With no selected plan, for example after an empty config, nothing happens and no
                // loading dialog opens.
                val payWay = payWays.firstOrNull { it.selected } ?: return
                showLoading(getString(R.string.common_loading), null)
                // Runs in the view model's scope rather than the activity's lifecycleScope.
                vipViewModel.viewModelScope.launch(
                    block = CreateVipOrderTask(vipViewModel, payWay.id!!, payType, null)
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dependencies are resolved before super.onCreate, so they are ready for the layout and
        // observer setup below.
        val appComponent = DependencyInjector.component() as AppComponent

        appConfigViewModel = appComponent.appConfigViewModelProvider.get()

        // A fresh VipViewModel is built for each activity instance instead of being taken from a
        // provider.
        vipViewModel = VipViewModel(appComponent.vipRepositoryProvider.get())
        userViewModel = appComponent.userViewModelProvider.get()
        wxApi = appComponent.wxApiProvider.get()

        super.onCreate(savedInstanceState)

        binding = ActivityVipBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivVipClose.finishOnClick()

        @Suppress("SpellCheckingInspection") val layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvPayWays.layoutManager = layoutManager
        binding.rvPayWays.addItemDecoration(VipPlanItemDecoration())
        binding.rvPayWays.adapter = payWayAdapter
        binding.tvVipPayWayAlipay.setOnClickListener(this)
        binding.tvVipPayWayWechat.setOnClickListener(this)
        binding.btnPay.setOnClickListener(this)

        // onAppConfigChanged fills the plan list and the payment options from this subscription.
        appConfigViewModel.addObserver(this, this)

        vipViewModel.order.observe(this, LiveDataObserver(VipOrderObserver(this)))
        vipViewModel.viewModelScope.launch(block = LoadVipInfoTask(vipViewModel, null))

        vipViewModel.orderState.observe(this, LiveDataObserver(VipOrderStateObserver(this)))
        vipViewModel.vipInfo.observe(this, LiveDataObserver(VipInfoObserver(this)))

        // Key 3 matches the msg.what case handled in handleMessage.
        EventCenter.instance().register(3, this)
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch(block = VipResumeTask(this, null))
    }

    override fun showLoading(msg: String, callback: ExtractCallback?) {
        showLoadingDialog(msg, callback)
    }

    override fun showError(baseResponse: BaseResponse<*>) {
        showErrorResponse(baseResponse)
    }

    override fun hideLoading() {
        dismissLoadingDialog()
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            3 -> {
                // Decremented on every result. For example, with a count of 2, a first cancel
                // leaves 1 and shows nothing; a second cancel reaches 0, dismisses the dialog and
                // shows the toast.
                pendingPayCount--
                when ((msg.obj as BaseResp).errCode) {
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        if (pendingPayCount == 0) {
                            dismissLoadingDialog()
                            toast("已取消支付")
                        }
                    }
                    BaseResp.ErrCode.ERR_OK -> {
                        // Success does not close the loading dialog here; it hands off to a status
                        // query for the current order.
                        vipViewModel.queryOrderStatus(0, curVipOrder.orderNo!!)
                    }
                    else -> {
                        if (pendingPayCount == 0) {
                            dismissLoadingDialog()
                            toast("支付失败")
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes this activity from the observer collection of every key, not only key 3.
        EventCenter.instance().observers.values.forEach { it.remove(this) }
    }
}
