package king

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers that the Java screens hand to BitmapViewUtils.launch. */
object CoroutineDispatchers {
    /** For disk and network work. */
    @JvmField
    val background: CoroutineDispatcher = Dispatchers.IO
}
