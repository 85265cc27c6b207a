package king

import android.content.Context
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Network set-up for the app server. Its base URL is a setting (AppPreferences key
 * [BASE_URL_KEY]), so that a test or the example can point the app at a local server.
 */
class AppModule(@JvmField val appContext: Context) {
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(AppPreferences.getInstance().getString(BASE_URL_KEY, DEFAULT_BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    companion object {
        const val BASE_URL_KEY = "API_BASE_URL"
        const val DEFAULT_BASE_URL = "https://api.service.example/"
    }
}
