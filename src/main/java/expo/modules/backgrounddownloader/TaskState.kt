package expo.modules.backgrounddownloader

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * One byte range of a chunked stream, or one HLS segment: its plan ([endByte] inclusive, -1 when
 * the size is unknown) and how much of it is on disk. Saved inside [TaskState] so that a resumed
 * run skips finished ranges.
 */
class SegmentState(
    val index: Int,
    val startByte: Long,
    var endByte: Long,
    var writtenBytes: Long,
    val url: String? = null,
    val isAudio: Boolean = false,
) {
    val expectedBytes: Long get() = endByte - startByte + 1
}

/** The seed of a [StreamState]: one URL downloaded into one part file. */
data class StreamConfig(
    val streamKey: String,
    val url: String,
    val proxyUrl: String?,
    val apiExt: String?,
    val partFileName: String,
)

/** The saved state of one stream; [url] switches to [proxyUrl] after a 403, [contentLength] is -1 while unknown. */
class StreamState(
    val streamKey: String,
    var url: String,
    val proxyUrl: String?,
    val apiExt: String?,
    val partFileName: String,
) {
    var writtenBytes = 0L
    var contentLength = -1L
    var inferredExt: String? = null
    var segments: List<SegmentState>? = null
}

/** A download's resume state, kept as JSON in the task folder's state.json. */
class TaskState private constructor(private val kind: String, val streams: List<StreamState>) {
    /** Separate video and audio streams (startMulti). */
    val isMulti: Boolean get() = kind == "multi"

    /** Writes the state through a temporary file, so that a crash never leaves half a file; called from worker threads. */
    @Synchronized
    fun save(file: File) {
        val json = JSONObject().put("kind", kind).put("streams", JSONArray(streams.map { stream ->
            JSONObject()
                .put("streamKey", stream.streamKey).put("url", stream.url).put("proxyUrl", stream.proxyUrl)
                .put("apiExt", stream.apiExt).put("partFileName", stream.partFileName)
                .put("writtenBytes", stream.writtenBytes).put("contentLength", stream.contentLength)
                .put("inferredExt", stream.inferredExt)
                .put("segments", stream.segments?.let { segments ->
                    JSONArray(segments.map {
                        JSONObject().put("index", it.index).put("startByte", it.startByte).put("endByte", it.endByte)
                            .put("writtenBytes", it.writtenBytes).put("url", it.url).put("isAudio", it.isAudio)
                    })
                })
        }))
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(json.toString())
        if (!temp.renameTo(file)) throw IOException("Failed to save ${file.name}")
    }

    companion object {
        /** The state saved in [file] for the same kind and streams, else a new one from [configs]. */
        fun loadOrInit(file: File, kind: String, configs: List<StreamConfig>): TaskState {
            val saved = try {
                if (file.exists()) load(JSONObject(file.readText())) else null
            } catch (e: Exception) {
                null
            }
            if (saved != null && saved.kind == kind && saved.streams.map { it.streamKey } == configs.map { it.streamKey }) return saved
            return TaskState(kind, configs.map { StreamState(it.streamKey, it.url, it.proxyUrl, it.apiExt, it.partFileName) })
        }

        private fun JSONObject.string(key: String): String? = if (isNull(key)) null else getString(key)

        private fun load(json: JSONObject): TaskState {
            val streams = json.getJSONArray("streams")
            return TaskState(json.getString("kind"), (0 until streams.length()).map { i ->
                val s = streams.getJSONObject(i)
                StreamState(s.getString("streamKey"), s.getString("url"), s.string("proxyUrl"), s.string("apiExt"), s.getString("partFileName")).apply {
                    writtenBytes = s.getLong("writtenBytes")
                    contentLength = s.getLong("contentLength")
                    inferredExt = s.string("inferredExt")
                    segments = s.optJSONArray("segments")?.let { array ->
                        (0 until array.length()).map { j ->
                            val g = array.getJSONObject(j)
                            SegmentState(g.getInt("index"), g.getLong("startByte"), g.getLong("endByte"), g.getLong("writtenBytes"),
                                g.string("url"), g.getBoolean("isAudio"))
                        }
                    }
                }
            })
        }
    }
}

/** The outcome of one stream: its final file, extension, HTTP status and Content-Type. */
data class StreamResult(val finalFile: File, val inferredExt: String?, val httpStatus: Int, val contentType: String?)

/** A size probe: total bytes, whether Range requests work, and the Content-Type. */
data class ProbeResult(val totalBytes: Long, val supportsRange: Boolean, val contentType: String?)

/** A finished download as saved in result.json. */
data class CachedResult(val videoPath: String, val videoExt: String?, val audioPath: String?, val audioExt: String?, val contentType: String?)

/** The joined HLS outputs: video (or the only) stream, and the separate audio rendition if any. */
data class HlsResult(val videoFile: File, val audioFile: File?)

/** Not enough free storage for the download (ERR_DISK_FULL). */
class InsufficientSpaceException(message: String) : IOException(message)

/** A request that received too few bytes in one watchdog window; not an IOException, so it is reissued, not retried. */
class SegmentStalledException(label: String, bytes: Long, elapsedMs: Long) :
    Exception("$label stalled: $bytes bytes in $elapsedMs ms")
