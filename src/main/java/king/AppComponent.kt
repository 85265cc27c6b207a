package king

import android.content.Context
import javax.inject.Provider

/**
 * The dependency container: one provider per shared object, each created once on its first get().
 */
class AppComponent(@JvmField val appContext: Context) {
    @JvmField
    val appModule = AppModule(appContext)

    @JvmField
    val mediaDownloadServiceProvider: Provider<MediaDownloadService> = single { MediaDownloadServiceImpl(appContext) }

    @JvmField
    val mainRepositoryProvider: Provider<MainRepository> = single { MainRepository(appModule.create(MainApi::class.java)) }

    // -- downloads

    // -- account

    // -- vip

    // -- extraction

    // -- tools

    private fun <T> single(create: () -> T): Provider<T> {
        val instance by lazy(create)
        return Provider { instance }
    }
}
