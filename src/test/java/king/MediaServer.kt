package king

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** A local media server for the download tests: files by path, HEAD, byte ranges (206), [absent] (404) for the rest. */
class MediaServer : Closeable {
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Each GET as "path range" (range "" when whole). */
    val requests = CopyOnWriteArrayList<String>()

    /** The Referer header of each GET. */
    val referers = CopyOnWriteArrayList<String?>()

    /** The status answered for a path with no file. */
    @Volatile
    var absent = 404

    /** Paths whose GET body stops after this many bytes, as when a transfer is cut. */
    val cuts = ConcurrentHashMap<String, Int>()

    /** Called before a GET body is sent, with the path and first byte; may block. */
    @Volatile
    var beforeBody: (String, Long) -> Unit = { _, _ -> }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.path
                val body = files[path]
                if (body == null) {
                    exchange.sendResponseHeaders(absent, -1)
                    return@createContext
                }
                exchange.responseHeaders.add("Accept-Ranges", "bytes")
                exchange.responseHeaders.add("Content-Type", if (path.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp4")
                if (exchange.requestMethod == "HEAD") {
                    exchange.responseHeaders.add("Content-Length", body.size.toString())
                    exchange.sendResponseHeaders(200, -1)
                    return@createContext
                }
                val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")
                requests += "$path ${range.orEmpty()}"
                referers += exchange.requestHeaders.getFirst("Referer")
                val start = range?.substringBefore('-')?.toLong() ?: 0L
                val end = range?.substringAfter('-')?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
                beforeBody(path, start)
                if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
                exchange.sendResponseHeaders(if (range != null) 206 else 200, end - start + 1)
                // a path in [cuts] gets only that many bytes: exchange.close() then drops the connection
                exchange.responseBody.apply { write(body, start.toInt(), minOf(cuts[path] ?: Int.MAX_VALUE, (end - start + 1).toInt())) }.flush()
            } catch (e: IOException) {
                // the client went away (a cancelled download)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
