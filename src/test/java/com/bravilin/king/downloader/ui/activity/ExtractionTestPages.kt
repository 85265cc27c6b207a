package com.bravilin.king.downloader.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import androidx.fragment.app.Fragment
import appserver.AppServer
import com.bravilin.king.downloader.idleUntil
import com.sun.net.httpserver.HttpServer
import king.AppModule
import king.AppPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/**
 * The extraction tests' world: the app server stand-in, and a site on 127.0.0.1 with a post (a
 * video with its cover and audio, two images, a text), an image post, a profile listing both with
 * a second page, and their media files.
 */
class ExtractionTestPages : Closeable {
    val app = RuntimeEnvironment.getApplication()
    val server = AppServer(File("stubs/appserver/app-config.json"))
    /**
     * Port 0 lets the system pick a free port, which url reads back; backlog 0 leaves the queue
     * length at the system default.
     */
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Maps each media name to the Content-Type it is served with; the bodies are short texts, not
     * real media.
     */
    val media = mapOf("v.mp4" to "video/mp4", "a.mp3" to "audio/mpeg", "i1.png" to "image/png", "i2.png" to "image/png", "cover.jpg" to "image/jpeg")
    /**
     * Pages refer to media and to each other by relative names, which resolve against url(...);
     * profile.html points to profile2.html through rel="next".
     */
    private val pages = mapOf(
        "post.html" to """<html><head><title>Post</title><meta property="og:description" content="第一篇作品"></head>
            <body><video src="v.mp4" poster="cover.jpg"></video><audio src="a.mp3"></audio><img src="i1.png"><a href="i2.png">2</a></body></html>""",
        "photos.html" to """<html><head><title>Photos</title></head><body><img src="i1.png"></body></html>""",
        "profile.html" to """<html><head><title>Me</title></head><body><a href="post.html">1</a><a href="photos.html">2</a><a rel="next" href="profile2.html">more</a></body></html>""",
        "profile2.html" to """<html><head><title>Me 2</title></head><body><a href="photos.html">2</a></body></html>""",
        "text.html" to """<html><head><meta name="description" content="只有文字"></head><body>只有文字</body></html>""",
    )

    init {
        site.createContext("/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/")
            // A page name wins over a media name, and any other name gets no body.
            val body = pages[name]?.toByteArray() ?: media[name]?.let { "bytes of $name".toByteArray() }
            exchange.responseHeaders.set("Content-Type", if (name in pages) "text/html; charset=utf-8" else media[name] ?: "text/plain")
            // Unknown names get a 404 with length -1, which tells HttpServer that no body follows;
            // known names get a 200 with the exact byte count.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        site.start()
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
    }

    fun url(name: String) = "http://127.0.0.1:${site.address.port}/$name"

    fun setClipboard(text: String) =
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("share", text))

    /** Uses up the day's free extractions of this machine at the app server. */
    fun useUpQuota() = repeat(5) {
        // Each of the five rounds posts the link to photos.html as the raw request body to the
        // server's extract endpoint; check fails if an answer lacks "code":200.
        val post = URL(server.baseUrl() + "king/api/resource/extract").openConnection() as HttpURLConnection
        post.doOutput = true
        post.outputStream.use { it.write("link=${url("photos.html")}".toByteArray()) }
        check(post.inputStream.reader().readText().contains("\"code\":200"))
    }

    /** Opens a screen through its Home tab entry, as the user does. */
    fun <T : android.app.Activity> openFromHome(entry: Int, screen: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the fragment tagged f0 has a view, then clicks the given entry inside it.
        idleUntil { main.supportFragmentManager.findFragmentByTag("f0")?.view != null }
        (main.supportFragmentManager.findFragmentByTag("f0") as Fragment).requireView().findViewById<View>(entry).performClick()
        val intent = shadowOf(main).nextStartedActivity
        check(intent.component!!.className == screen.name)
        // windowFocusChanged(true) gives the screen window focus, which Android requires before an
        // app may read the clipboard.
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get()
    }

    override fun close() {
        server.close()
        site.stop(0)
    }
}
