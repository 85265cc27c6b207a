/*
 * Builds the app's shared services on demand. Every provider except the user view model's wraps a
 * lazy value, so its object is made on the first get() and each later get() returns that same
 * object. Repositories take their API from appModule's Retrofit, and some also take objects from
 * other providers, so asking for one can create the whole chain beneath it.
 */
package king

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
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

    @JvmField
    val userSessionProvider: Provider<UserSession> = single { UserSession() }

    /**
     * Uses the single UserSession, the same one that imageOpRepositoryProvider reads its token
     * from.
     */
    @JvmField
    val userRepositoryProvider: Provider<UserRepository> =
        single { UserRepository(appModule.create(UserApi::class.java), userSessionProvider.get()) }

    /** A new view model for each screen: the results that it carries are that screen's own. */
    @JvmField
    val userViewModelProvider: Provider<UserViewModel> = Provider { UserViewModel(userRepositoryProvider.get()) }

    @JvmField
    val tencentProvider: Provider<TencentLogin> = single { TencentLogin(Tencent.createInstance(QQ_APP_ID, appContext)) }

    /**
     * The WeChat API object is registered with the app id once, when it is first created.
     */
    @JvmField
    val wxApiProvider: Provider<IWXAPI> =
        single { WXAPIFactory.createWXAPI(appContext, WECHAT_APP_ID, false).apply { registerApp(WECHAT_APP_ID) } }

    @JvmField
    val eventCenterProvider: Provider<EventCenter> = single { EventCenter() }

    @JvmField
    val vipRepositoryProvider: Provider<VipRepository> = single { VipRepository(appModule.create(VipApi::class.java), userRepositoryProvider.get()) }

    @JvmField
    val appConfigViewModelProvider: Provider<AppConfigViewModel> = single { AppConfigViewModel(mainRepositoryProvider.get()) }

    @JvmField
    val resourceRepositoryProvider: Provider<ResourceRepository> = single { ResourceRepository(appModule.create(ResourceApi::class.java)) }

    @JvmField
    val downloadHelperProvider: Provider<DownloadHelper> = single { DownloadHelper(mediaDownloadServiceProvider.get()) }

    /**
     * Passes a function rather than a token, so each call of that function reads the session's
     * token as it is at that moment.
     */
    @JvmField
    val imageOpRepositoryProvider: Provider<ImageOpRepository> =
        single { ImageOpRepository(appModule.create(ImageOpApi::class.java), appContext.cacheDir) { userSessionProvider.get().token } }

    companion object {
        /** The app's ids at the QQ and WeChat open platforms (placeholders, like KingApp's SDK keys). */
        const val QQ_APP_ID = "YOUR_QQ_APP_ID"
        const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    }

    private fun <T> single(create: () -> T): Provider<T> {
        // Kotlin's lazy is synchronized by default, so two threads that call get() at the same
        // time still create only one instance.
        val instance by lazy(create)
        return Provider { instance }
    }
}
