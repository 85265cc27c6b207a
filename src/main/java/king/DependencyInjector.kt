package king

/**
 * The way to the app's one dependency container: one container per application, built on first
 * use from the application context that KingApp sets before anything asks for it.
 */
object DependencyInjector {
    private var component: AppComponent? = null

    @JvmStatic
    @Synchronized
    fun component(): AppComponent {
        val context = checkNotNull(BitmapViewUtils.appContext)
        return component?.takeIf { it.appContext === context } ?: AppComponent(context).also { component = it }
    }
}
