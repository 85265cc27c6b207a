package king

import com.bravilin.king.downloader.entity.BaseResponse
import kotlinx.coroutines.CancellationException
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The app server's link analysis. */
interface ResourceApi {
    @FormUrlEncoded
    @POST("/king/api/resource/extract")
    suspend fun extract(@Field("link") link: String): BaseResponse<ResourceResult>

    /** One page of the works behind a profile or collection link; [cursor] null for the first. */
    @FormUrlEncoded
    @POST("/king/api/resource/extractMulti")
    suspend fun extractMulti(@Field("link") link: String, @Field("cursor") cursor: String?): BaseResponse<ExtractEvent>
}

/**
 * Asks the app server for the media behind a share link. A failed request comes back as a
 * BaseResponse with networkError set, never as an exception.
 */
class ResourceRepository(private val api: ResourceApi) {
    suspend fun extract(link: String) = call { api.extract(link) }

    suspend fun extractMulti(link: String, cursor: String?) = call { api.extractMulti(link, cursor) }

    private suspend fun <T> call(request: suspend () -> BaseResponse<T>): BaseResponse<T> = try {
        request()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        BaseResponse(-1, e.message, null, true)
    }
}
