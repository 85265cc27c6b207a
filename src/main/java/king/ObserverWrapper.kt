package king

import androidx.lifecycle.Observer
import com.bravilin.king.downloader.entity.BaseResponse

/** Where an [ObserverWrapper] hands a server answer: its data on success, else the answer. */
interface ResponseHandler<T> {
    fun onSuccess(data: T)

    fun onFailure(response: BaseResponse<*>)
}

/** Observes server answers and splits them into success and failure for [handler]. */
class ObserverWrapper<T>(private val handler: ResponseHandler<T>) : Observer<BaseResponse<T>> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: BaseResponse<T>) {
        val data = value.data
        if (value.isSuccess && data != null) handler.onSuccess(data as T) else handler.onFailure(value)
    }
}

/** The single-link screen's answers: the result, or the error, after the loading dialog closes. */
class ResultObserver(private val view: ResourceExtractView) : ResponseHandler<ResourceResult> {
    override fun onSuccess(data: ResourceResult) {
        view.dismissLoading()
        view.showResult(data)
    }

    override fun onFailure(response: BaseResponse<*>) {
        view.dismissLoading()
        view.handleResponseError(response)
    }
}

/** The multi-link screen's answers: one page of works, or the error. */
class ResourceResultHandler(private val view: ResourceExtractView) : ResponseHandler<ExtractEvent> {
    override fun onSuccess(data: ExtractEvent) = view.onExtracted(data)

    override fun onFailure(response: BaseResponse<*>) = view.onError(response)
}
