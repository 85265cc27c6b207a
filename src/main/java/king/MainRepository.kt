package king

import com.bravilin.king.downloader.entity.BaseResponse
import kotlinx.coroutines.CancellationException
import retrofit2.http.GET

/** The app server's start-up endpoints. */
interface MainApi {
    @GET("/king/api/appConfig")
    suspend fun appConfig(): BaseResponse<AppConfig>
}

/**
 * Loads the start-up data from the app server. A failed request comes back as a BaseResponse with
 * networkError set, never as an exception.
 */
class MainRepository(private val api: MainApi) {
    /** The last app config that the server sent, or null before one has arrived. */
    var appConfig: AppConfig? = null
        private set

    suspend fun loadAppConfig(): BaseResponse<AppConfig> {
        val response: BaseResponse<AppConfig> = try {
            api.appConfig()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BaseResponse(-1, e.message, null, true)
        }
        if (response.isSuccess) appConfig = response.data as AppConfig?
        return response
    }
}
