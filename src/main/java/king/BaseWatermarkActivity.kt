package king

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.bravilin.king.downloader.R

/**
 * The watermark editor screens (video and image): the media, given in COMMON_LOCAL_MEDIA_EXTRA,
 * shows in the subclass's media view under the watermark editor; the text field sets the
 * watermark's text, the colour square (with its hue bar) its colour, and the export button hands
 * over to the subclass's [export].
 */
abstract class BaseWatermarkActivity : AppCompatActivity() {
    lateinit var binding: ActivityWatermarkBinding

    @JvmField
    var localMedia: LocalMedia? = null

    @JvmField
    var uri: Uri? = null

    abstract fun setupTitle()

    abstract fun setupMedia()

    abstract fun getMediaView(): View

    /** The media's size in pixels (0 while unknown). */
    abstract fun getMediaSize(): FloatPoint

    abstract fun export()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWatermarkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BitmapViewUtils.setupBackButton(binding.toolbar.ivBack)
        setupTitle()
        val media = intent.getParcelableExtra<LocalMedia>(ToolExtras.COMMON_LOCAL_MEDIA_EXTRA)
        if (media == null) {
            finish()
            return
        }
        localMedia = media
        uri = LocalMediaUtils.getUri(media)
        binding.watermarkView.logo = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        binding.watermarkView.text = binding.etWatermarkText.text.toString()
        binding.etWatermarkText.doAfterTextChanged { binding.watermarkView.text = it.toString() }
        binding.btnExport.setOnClickListener { export() }
        // the text takes the colour picked on the square, once the touch there or on the hue bar is handled
        binding.colorBar.onColorChangedListener = PickerColorUpdater(binding.colorPicker)
        val applyColor = View.OnTouchListener { view, _ ->
            view.post { binding.watermarkView.color = binding.colorPicker.getCurColor() }
            false
        }
        binding.colorBar.setOnTouchListener(applyColor)
        binding.colorPicker.setOnTouchListener(applyColor)
        setupMedia()
    }
}
