/*
 * Holds the view bindings of three result pages: text, media (video and image) and audio. Each one
 * finds its views once by id when it is inflated.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravilin.king.downloader.R

/** View binding of fragment_re_text_result. */
class ResultTextBinding private constructor(@JvmField val root: View) {
    @JvmField val tvContent: TextView = root.findViewById(R.id.tv_content)
    @JvmField val tvCopy: TextView = root.findViewById(R.id.tv_copy)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            ResultTextBinding(inflater.inflate(R.layout.fragment_re_text_result, parent, false))
    }
}

/** View binding of fragment_re_media_result (the video and image pages). */
class ReMediaResultBinding private constructor(@JvmField val root: View) {
    @JvmField val tvReDownloadAll: TextView = root.findViewById(R.id.tv_re_download_all)
    @JvmField val rvReResult: RecyclerView = root.findViewById(R.id.rv_re_result)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            ReMediaResultBinding(inflater.inflate(R.layout.fragment_re_media_result, parent, false))
    }
}

/** View binding of fragment_re_audio_result. */
class ReAudioResultBinding private constructor(@JvmField val root: View) {
    @JvmField val tvReAudioPlay: TextView = root.findViewById(R.id.tv_re_audio_play)
    @JvmField val tvReAudioDownload: TextView = root.findViewById(R.id.tv_re_audio_download)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            ReAudioResultBinding(inflater.inflate(R.layout.fragment_re_audio_result, parent, false))
    }
}
