package com.bravilin.king.downloader.module.tools

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.bravilin.king.downloader.idleUntil
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.time.Duration

/** Runs a command (ffmpeg or ffprobe) and returns what it printed; fails on a non-zero exit. */
fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
    return output
}

/** A test video made for the run: moving test pattern and a tone, H.264 + AAC in MP4. */
fun makeVideo(file: File, seconds: Int = 3, size: String = "320x240", audio: Boolean = true): File {
    file.parentFile?.mkdirs()
    val tone = if (audio) arrayOf("-f", "lavfi", "-i", "sine=frequency=440", "-c:a", "aac") else arrayOf()
    run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=$size:rate=10", *tone, "-t", "$seconds",
        "-c:v", "libx264", "-pix_fmt", "yuv420p", file.path)
    return file
}

/** ffprobe's view of a file: stream and format entries as "key=value" lines. */
fun probe(file: File): String =
    run("ffprobe", "-v", "error", "-show_streams", "-show_format", "-of", "default=noprint_wrappers=1", file.path)

/**
 * The device's decoders, as Robolectric plays them: H.264 and AAC codecs that pass the data
 * through, so that ExoPlayer selects the tracks, reports their formats and plays.
 */
fun installDecoders() {
    // ExoPlayer keeps what it found before (in another test of this sandbox) for each MIME type.
    MediaCodecUtil.clearDecoderInfoCache()
    for ((mime, name) in listOf(MediaFormat.MIMETYPE_VIDEO_AVC to "fake.avc", MediaFormat.MIMETYPE_AUDIO_AAC to "fake.aac")) {
        val format = MediaFormat()
        format.setString(MediaFormat.KEY_MIME, mime)
        if (mime.startsWith("video")) {
            format.setInteger(MediaFormat.KEY_WIDTH, 1920)
            format.setInteger(MediaFormat.KEY_HEIGHT, 1080)
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setProfileLevels(if (mime.startsWith("video")) arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }) else arrayOf())
            .setColorFormats(if (mime.startsWith("video")) intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) else intArrayOf())
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            output.put(ByteArray(minOf(input.remaining(), output.remaining())))
        })
    }
}

/** The gallery (MediaStore) as a test plays it: each inserted item is a file in [dir]. */
class FakeGallery : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${items.size + 1}").also { items[it] = File(dir, values!!.getAsString(MediaStore.MediaColumns.MIME_TYPE).replace('/', '.') + items.size) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(items.getValue(uri).apply { parentFile?.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (items.remove(uri) != null) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val items = LinkedHashMap<Uri, File>()
        lateinit var dir: File
        fun install(dir: File) {
            items.clear()
            this.dir = dir
            Robolectric.setupContentProvider(FakeGallery::class.java, MediaStore.AUTHORITY)
        }
    }
}

/** A finger dragged across [view] from one point to another. */
fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, toY, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0))
}

/** Runs the main looper with the clock going on for [millis], as time passes on a device. */
fun pass(millis: Long) {
    repeat((millis / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Waits until the activity starts the next screen, and returns that screen's intent. */
fun nextStarted(activity: Activity): Intent {
    idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity
}
