package king

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.MediaPreviewActivity
import com.bravilin.king.downloader.ui.activity.VipActivity
import java.io.File
import kotlin.jvm.internal.DefaultConstructorMarker

/** The result screen's contract: its context, a toast and the loading dialog. */
interface BaseActivityDelegate {
    fun getContext(): Context

    fun showToast(text: String)

    fun showExtractDialog(text: String, callback: ExtractCallback?)

    fun onUnsupportedAction() {}
}

/** View binding of media_preview, the result screen's layout. */
class MediaPreviewBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val btnAction: TextView = root.findViewById(R.id.btn_action)
    @JvmField val seekBar: SeekBar = root.findViewById(R.id.seek_bar)
    @JvmField val progressLayout: View = root.findViewById(R.id.progress_layout)
    @JvmField val timeLayout: View = root.findViewById(R.id.time_layout)
    @JvmField val playButton: View = root.findViewById(R.id.play_button)
    @JvmField val imageView: ImageView = root.findViewById(R.id.image_view)
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val closeButton: View = root.findViewById(R.id.close_button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = MediaPreviewBinding(inflater.inflate(R.layout.media_preview, null, false))
    }
}

class MediaPreviewCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?)

/** The result screen's buttons: 0 back, 1 save (behind the VIP check), 2 play or pause, 3 close. */
class PreviewClickListener(private val activity: MediaPreviewActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (index) {
            0 -> activity.confirmExit(false)
            1 -> activity.checkVipStatus()
            2 -> togglePlay(activity.getMediaPlayService())
            3 -> activity.confirmExit(true)
        }
    }
}

/** The discard or save question when leaving unsaved: discard leaves, save goes to the save. */
class DialogDiscardListener(private val leaveTool: Boolean, private val activity: MediaPreviewActivity) : DialogListener {
    override fun onConfirm() = activity.checkVipStatus()

    override fun onCancel() {
        if (leaveTool) activity.setResult(ToolExtras.RESULT_SAVED)
        activity.finish()
    }
}

/** The join-VIP hint's button (also the extraction screens' -102 hint) opens the VIP screen. */
class HintDialogListener(private val activity: Activity) : DialogListener {
    override fun onConfirm() = activity.startActivity(Intent(activity, VipActivity::class.java))
}

/** Once the user is found to be VIP: the produced file is copied into the gallery. */
class VipCheckCallback(private val activity: MediaPreviewActivity) : Runnable {
    override fun run() {
        val file = File(activity.videoFilePath)
        val saved = saveToGallery(activity, file, activity.mediaType)
        activity.saved = saved
        activity.showToast(activity.getString(if (saved) R.string.mp_saved else R.string.mp_save_failed))
    }
}

/** Copies [file] into the gallery (a new MediaStore item of its media type); false when that fails. */
fun saveToGallery(context: Context, file: File, mediaType: String): Boolean {
    val collection = when (mediaType) {
        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        if (Build.VERSION.SDK_INT >= 29) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (mediaType == "audio") Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_DCIM)
        }
    }
    val target = context.contentResolver.insert(collection, values) ?: return false
    context.contentResolver.openOutputStream(target)?.use { output -> file.inputStream().use { it.copyTo(output) } } ?: return false
    return true
}
