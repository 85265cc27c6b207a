package king

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * App-wide helpers that the screens call as statics.
 */
object BitmapViewUtils {
    /** The application context, set by KingApp when the process starts. */
    @JvmField
    var appContext: Context? = null

    /** The install channel, reported to the crash and analytics SDKs. */
    @JvmStatic
    fun channel() = "official"

    @JvmStatic
    fun getLifecycleScope(owner: LifecycleOwner): CoroutineScope = owner.lifecycleScope

    /**
     * scope.launch(context, block) for Java callers; bit 1 of [defaults] leaves the context out.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, defaults: Int): Job =
        scope.launch(if (defaults and 1 != 0 || context == null) EmptyCoroutineContext else context, block = block)

    // -- downloads

    // -- account
    /** Puts the cursor in [editText] and shows the keyboard for it. */
    @JvmStatic
    fun setupInput(editText: EditText) {
        editText.requestFocus()
        editText.post {
            val inputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, 0)
        }
    }

    // -- vip

    // -- extraction

    // -- tools

}
