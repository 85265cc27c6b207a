package king

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Binds the phone to the signed-in account ([UserViewModel.bindPhone]). [continuation] is unused (Java passes null). */
class UserBindPhoneTask(
    private val viewModel: UserViewModel,
    private val phone: String,
    private val code: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.bindPhone(phone, code)
}
