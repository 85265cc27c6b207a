package king

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravilin.king.downloader.entity.BaseResponse
import kotlinx.coroutines.launch

/**
 * Runs the link extractions of the extraction screens: one link ([resultLiveData]), or the works
 * behind a profile link page by page ([extractResult]).
 */
class ResourceExtractViewModel(private val repository: ResourceRepository) : ViewModel() {
    @JvmField
    val resultLiveData = MutableLiveData<BaseResponse<ResourceResult>>()

    @JvmField
    val extractResult = MutableLiveData<BaseResponse<ExtractEvent>>()

    /** The profile link whose works [extractResult] lists. */
    var multiLink: String? = null
        private set

    fun extract(link: String) {
        viewModelScope.launch { resultLiveData.value = repository.extract(link) }
    }

    /** The first page of the works behind [link]. */
    fun extractMulti(link: String) {
        multiLink = link
        viewModelScope.launch { extractResult.value = repository.extractMulti(link, null) }
    }

    /** The page after [last] of the current profile link. */
    fun loadMore(last: ExtractEvent) {
        val link = multiLink ?: return
        viewModelScope.launch { extractResult.value = repository.extractMulti(link, last.cursor) }
    }
}
