package king

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravilin.king.downloader.entity.BaseResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

/** The VIP screen's requests: create an order, ask for its status, read the VIP state. */
class VipViewModel(private val repository: VipRepository) : ViewModel() {
    /** The created order (data: VipOrder). */
    val order = MutableLiveData<BaseResponse<*>>()

    /** The order's status (data: VipOrderState). */
    val orderState = MutableLiveData<BaseResponse<*>>()

    /** The signed-in user read again (data: UserInfo). */
    val vipInfo = MutableLiveData<BaseResponse<*>>()

    suspend fun createOrder(planId: String, payType: String) {
        order.value = repository.createOrder(planId, payType)
    }

    /** Asks for the order's status after [delayMillis] (0: at once). */
    fun queryOrderStatus(delayMillis: Int, orderNo: String) {
        viewModelScope.launch {
            if (delayMillis > 0) delay(delayMillis.toLong())
            orderState.value = repository.orderStatus(orderNo)
        }
    }

    /** Reads the VIP state again, when someone is signed in. */
    suspend fun loadVipInfo() {
        if (UserSession.getInstance().user != null) vipInfo.value = repository.vipInfo()
    }
}

/** Creates an order for the plan and pay method. [continuation] is unused (callers pass null). */
class CreateVipOrderTask(
    private val viewModel: VipViewModel,
    private val planId: String,
    private val payType: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.createOrder(planId, payType)
}

/** Reads the VIP state. [continuation] is unused. */
class LoadVipInfoTask(
    private val viewModel: VipViewModel,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.loadVipInfo()
}
