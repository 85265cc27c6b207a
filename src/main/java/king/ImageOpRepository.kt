package king

import android.graphics.Bitmap
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravilin.king.downloader.entity.BaseResponse
import kotlinx.coroutines.CancellationException
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/** The app server's image tools. The image and the mask travel as base64 PNG. */
interface ImageOpApi {
    /** Fills the pixels that are white in the mask from the image around them. */
    @POST("/king/api/tools/imageErase")
    suspend fun erase(@Header("token") token: String?, @Body request: ImageEraseRequest): BaseResponse<ImageEraseData>
}

class ImageEraseRequest(val image: String, val mask: String)

class ImageEraseData(val image: String?)

/**
 * Sends images to the app server's image tools, with the session token when a user is signed in,
 * and keeps each result in a file under [cacheDir]. A failed request comes back as a BaseResponse
 * with networkError set, never as an exception.
 */
class ImageOpRepository(private val api: ImageOpApi, private val cacheDir: File, private val token: () -> String?) {
    suspend fun erase(image: Bitmap, mask: Bitmap): BaseResponse<EraseResult> {
        val response = try {
            api.erase(token(), ImageEraseRequest(image.toBase64Png(), mask.toBase64Png()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return BaseResponse(-1, e.message, null, true)
        }
        val data = (response.data as ImageEraseData?)?.image
        if (!response.isSuccess || data == null) return BaseResponse(response.code, response.msg, null, false)
        val file = File(cacheDir, "erase/${UUID.randomUUID()}.png")
        file.parentFile?.mkdirs()
        file.writeBytes(Base64.decode(data, Base64.DEFAULT))
        return BaseResponse(response.code, response.msg, EraseResult(file), false)
    }

    private fun Bitmap.toBase64Png(): String {
        val out = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

/** Runs the image tools for the erase screen; each answer is posted to [imageOpResult]. */
class ImageOpViewModel(private val repository: ImageOpRepository) : ViewModel() {
    @JvmField
    val imageOpResult = MutableLiveData<BaseResponse<EraseResult>>()

    suspend fun erase(image: Bitmap, mask: Bitmap) {
        imageOpResult.postValue(repository.erase(image, mask))
    }
}
