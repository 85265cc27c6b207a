/*
 * Holds the resource extract screen's views, each looked up by id once as inflate builds the
 * binding. They are the toolbar, the tip, the link input with its clear and paste buttons, the
 * extract button, four result tabs over a ViewPager2, an oversea hint and the empty-state layout.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bravilin.king.downloader.R

/** View binding of activity_resource_extract. */
class ActivityResourceExtractBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val tvReTip: TextView = root.findViewById(R.id.tv_re_tip)
    /**
     * The input is held as a TextView, so code that reads it through this field has only TextView
     * methods, whatever the view's own class.
     */
    @JvmField val edtReInput: TextView = root.findViewById(R.id.edt_re_input)
    @JvmField val ivReClear: View = root.findViewById(R.id.iv_re_clear)
    @JvmField val ivRePaste: View = root.findViewById(R.id.iv_re_paste)
    @JvmField val tvReExtract: TextView = root.findViewById(R.id.tv_re_extract)
    @JvmField val tvReResultTabVideo: TextView = root.findViewById(R.id.tv_re_result_tab_video)
    @JvmField val tvReResultTabImage: TextView = root.findViewById(R.id.tv_re_result_tab_image)
    @JvmField val tvReResultTabAudio: TextView = root.findViewById(R.id.tv_re_result_tab_audio)
    @JvmField val tvReResultTabText: TextView = root.findViewById(R.id.tv_re_result_tab_text)
    @JvmField val tvReResultOverseaHint: TextView = root.findViewById(R.id.tv_re_result_oversea_hint)
    @JvmField val vpReResult: ViewPager2 = root.findViewById(R.id.vp_re_result)
    @JvmField val llReEmpty: LinearLayout = root.findViewById(R.id.ll_re_empty)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityResourceExtractBinding(inflater.inflate(R.layout.activity_resource_extract, null, false))
    }
}
