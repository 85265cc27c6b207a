package king

import android.content.Context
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

    /** Registers the one state listener of the player service [loader] (a ResourceLoader). */
    @JvmStatic
    fun setPlayerListener(loader: ResourceLoaderFactory, listener: PlayerStateListener) {
        (loader as ResourceLoader).listener = listener
    }

    @JvmStatic
    fun observeMediaState(loader: ResourceLoaderFactory, listener: PlayerStateListener) = setPlayerListener(loader, listener)

    @JvmStatic
    fun observeLoader(loader: ResourceLoaderFactory, listener: PlayerStateListener) = setPlayerListener(loader, listener)

    // -- account

    // -- vip

    // -- extraction

    // -- tools

}
