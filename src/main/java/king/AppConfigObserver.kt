package king

import androidx.lifecycle.LifecycleOwner

/** Hears the app config. */
interface AppConfigObserver {
    fun onAppConfigChanged(appConfig: AppConfig)
}

/**
 * Gives [observer] the app config at once: the one that the start-up loaded. It loads once, before
 * any screen that asks for it, so there is no later change to tell [owner]'s observer of.
 */
@Suppress("UNUSED_PARAMETER")
fun AppConfigViewModel.addObserver(owner: LifecycleOwner, observer: AppConfigObserver) = observer.onAppConfigChanged(appConfig)
