package king

import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ResourcePreviewActivity's download: stores and starts a task for [urls] (one media URL or
 * playlist, or a video and an audio URL) with its [headers] in the media download service, and
 * hands the screen's progress listener, if any ([progressListener]'s element, a
 * MediaDownloadCallback), the task's progress until the screen is destroyed. [silent], [items],
 * [progressDialog] and [continuation] are unused here (the screen uses the first three itself).
 */
class RequestDownloadAction(
    private val screen: LifecycleOwner,
    private val urls: Array<String>,
    private val fileName: String,
    private val title: String,
    @Suppress("UNUSED_PARAMETER") silent: Boolean,
    private val headers: Map<*, *>?,
    private val source: String?,
    @Suppress("UNUSED_PARAMETER") items: ArrayList<*>?,
    private val progressListener: Ref.ObjectRef<*>,
    @Suppress("UNUSED_PARAMETER") progressDialog: Ref.ObjectRef<*>?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val service = DependencyInjector.component().mediaDownloadServiceProvider.get() as MediaDownloadServiceImpl
        (progressListener.element as? MediaDownloadCallback)?.let { service.addCallback(urls.first(), fileName, it, screen.lifecycle) }
        withContext(Dispatchers.IO) { service.download(urls, fileName, title, headers, source) }
    }
}
