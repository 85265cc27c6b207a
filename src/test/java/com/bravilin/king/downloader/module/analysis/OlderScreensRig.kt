/*
 * Builds the shared environment for the older screens' tests, kept in this one object until close.
 * It holds a loopback HTTP host that answers from an in-memory map of path to bytes and content
 * type, and an AppServer whose base URL is written into AppPreferences at construction. It also
 * registers content providers and sets up StatFs for the external cache folder. Tests add content
 * with serve, page or the ffmpeg helpers, each returning the URL to hand to the app. signIn sets
 * the session and bindServices wires the two services to bindService. close destroys the created
 * services in reverse order, then closes the app server and stops the web host.
 */
package com.bravilin.king.downloader.module.analysis

import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import appserver.AppServer
import com.blankj.utilcode.util.GsonUtils
import com.bravilin.king.downloader.KingApp
import com.bravilin.king.downloader.bean.AuthContext
import com.bravilin.king.downloader.service.DownloadService
import com.bravilin.king.downloader.service.VideoConvertService
import com.liulishuo.okdownload.OkDownloadProvider
import com.sun.net.httpserver.HttpServer
import king.AppModule
import king.AppPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * What the older screens' tests run on: a web host on 127.0.0.1 with pages and media made for
 * the run, the app server stand-in (the app pointed at it), a signed-in user, the download and
 * convert services bound as the system would bind them, and a MediaStore that keeps its files.
 */
class OlderScreensRig : AutoCloseable {
    /**
     * Temporary folder that media writes each ffmpeg output into before its bytes are read and
     * served.
     */
    val dir: File = Files.createTempDirectory("older").toFile()
    /**
     * Request path to body and content type; a path not in the map is looked up as an empty body
     * with an empty type, which the handler answers with 404.
     */
    private val files = mutableMapOf<String, Pair<ByteArray, String>>()
    /**
     * Port 0 lets the system pick a free port, which url reads back from web.address.
     */
    val web: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One root context receives every request and looks the body up by the exact path, so a
        // query string does not change which entry is served.
        createContext("/") { exchange ->
            val (whole, type) = files[exchange.requestURI.path] ?: (ByteArray(0) to "")
            // a media host answers a byte range with that part
            val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
            // With no Range header the body starts at byte 0; for "bytes=100-" from is 100 and the
            // missing end falls back below.
            val from = range?.get(0)?.toInt() ?: 0
            // The end is capped at the last index: for a 500-byte body "bytes=0-999" gives to =
            // 499, and an open end also gives 499.
            val to = range?.get(1)?.toIntOrNull()?.coerceAtMost(whole.size - 1) ?: (whole.size - 1)
            // copyOfRange excludes its end index, hence to + 1: from 0 to 499 yields all 500
            // bytes.
            val body = whole.copyOfRange(from, to + 1)
            exchange.responseHeaders.set("Content-Type", type)
            // Content-Range carries the full size after the slash, e.g. "bytes 0-499/500", so a
            // ranged reader can learn the total length.
            if (range != null) exchange.responseHeaders.set("Content-Range", "bytes $from-$to/${whole.size}")
            // A length of -1 tells the exchange that no body follows.
            if (type.isEmpty()) exchange.sendResponseHeaders(404, -1)
            else if (exchange.requestMethod == "HEAD") exchange.responseHeaders.set("Content-Length", "${whole.size}").also { exchange.sendResponseHeaders(200, -1) }
            else exchange.sendResponseHeaders(if (range != null) 206 else 200, body.size.toLong())
            // Only a found, non-HEAD request gets body bytes, matching the length declared just
            // above; HEAD and 404 answers were declared with no body.
            if (type.isNotEmpty() && exchange.requestMethod != "HEAD") exchange.responseBody.write(body)
            exchange.close()
        }
        // The host is started only after its context is in place, so no request arrives before the
        // handler exists.
        start()
    }
    val server = AppServer(File("stubs/appserver/app-config.json"))
    private val services = mutableListOf<org.robolectric.android.controller.ServiceController<*>>()

    /**
     * Runs at construction, so the app's base-URL preference, the providers and the storage stats
     * are all in place before any screen is built.
     */
    init {
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
        // "media" is the authority MediaStore content URIs use, so gallery inserts and reads go to
        // FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // With no authority given, Robolectric takes the one the manifest declares for
        // OkDownloadProvider.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        // Reports 10,000 total, free and available blocks for the external cache folder, so
        // free-space checks find room.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().externalCacheDir, 10_000, 10_000, 10_000)
    }

    fun url(path: String) = "http://127.0.0.1:${web.address.port}$path"

    /**
     * Serving the same path again replaces its body and type.
     */
    fun serve(path: String, body: ByteArray, type: String): String {
        files[path] = body to type
        return url(path)
    }

    fun page(path: String, html: String) = serve(path, "<html><body>$html</body></html>".toByteArray(), "text/html")

    /** A clip made with ffmpeg from the given lavfi inputs and options, served at path. */
    fun media(path: String, type: String, vararg args: String): String {
        // The file is named by the last segment of path, so two paths ending in the same name
        // share one file in dir.
        val out = File(dir, path.substringAfterLast('/'))
        // ffmpeg has to be on the PATH; -y overwrites an existing output and the output path goes
        // last, and waitFor blocks until the run ends before the bytes are read.
        ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + out.path).inheritIO().start().waitFor()
        return serve(path, out.readBytes(), type)
    }

    /**
     * Width is height * 4 / 3 in integer math: the default 240 gives a 320x240 test pattern, 10
     * frames per second for one second.
     */
    fun video(path: String, height: Int = 240) = media(path, "video/mp4", "-f", "lavfi", "-i", "testsrc=size=${height * 4 / 3}x$height:rate=10", "-t", "1", "-pix_fmt", "yuv420p")
    fun audio(path: String) = media(path, "audio/mp4", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac")
    fun image(path: String) = media(path, "image/png", "-f", "lavfi", "-i", "color=c=red:size=8x8", "-frames:v", "1")

    fun signIn(vip: Boolean = false) {
        // A VIP expiry lies one day, 86,400,000 ms, ahead of now; a non-VIP gets 0.
        val expiry = if (vip) System.currentTimeMillis() + 86_400_000 else 0
        // nanoTime in the token makes each sign-in's token differ from the one before.
        KingApp.SharedInstance().setAuthContext(GsonUtils.fromJson(
            """{"uid":"u1","token":"t${System.nanoTime()}","vipExpireTime":$expiry}""", AuthContext::class.java))
    }

    /** Creates the download and convert services and answers their bindService calls with them. */
    fun bindServices(): DownloadService {
        val context = RuntimeEnvironment.getApplication()
        // Each controller is kept so close can destroy it.
        val convert = Robolectric.buildService(VideoConvertService::class.java).create().also { services += it }
        val download = Robolectric.buildService(DownloadService::class.java).create().also { services += it }
        // For each service, an explicit intent for its class is mapped to the binder its onBind
        // returns, so a bindService call for that component receives this instance's binder.
        for (service in listOf(convert.get(), download.get())) {
            val intent = Intent(context, service.javaClass)
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(null))
        }
        return download.get()
    }

    override fun close() {
        // Destroys in reverse of creation: the download service goes before the convert service.
        services.reversed().forEach { it.destroy() }
        server.close()
        web.stop(0)
    }
}

/** The MediaStore as the gallery helper uses it: inserted items are files that can be written, read and found. */
class FakeMediaStore : ContentProvider() {
    /**
     * Created on first use; holds one file per inserted item.
     */
    private val dir by lazy { Files.createTempDirectory("media").toFile() }
    /**
     * Item URI string to the display name given at insert.
     */
    private val names = mutableMapOf<String, String>()
    /**
     * An item's file is named by the last path segment of its URI, the number insert appended.
     */
    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids follow the count of items so far: the first insert gives .../1, the second .../2.
        val item = Uri.withAppendedPath(uri, (names.size + 1).toString())
        // The display name is required; insert with null values fails on the !!.
        names[item.toString()] = values!!.getAsString("_display_name")
        // An empty file is created at once so openFile can write to it and query finds it.
        file(item).createNewFile()
        return item
    }
    /**
     * parseMode turns a mode string such as "w" or "rw" into the open flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * Returns at most one row, and every requested column in it holds the display name; a deleted
     * or never-inserted item yields an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf("_display_name")
        return MatrixCursor(columns).apply { if (file(uri).exists()) addRow(columns.map { names[uri.toString()] }) }
    }
    /**
     * Reports 1 row deleted only when the file was removed.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** The bytes of a gallery item. */
        fun read(uri: String) = RuntimeEnvironment.getApplication().contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
    }
}
