/*
 * Holds typed references to the multi-link screen's views, each looked up once by id when the
 * binding is built from multi_resource_extract. The toolbar is wrapped in its own
 * LayoutToolbarBinding, and every other field is the bare view.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravilin.king.downloader.R

/** View binding of multi_resource_extract. */
class MultiResourceExtractBinding private constructor(@JvmField val rootView: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(rootView.findViewById(R.id.toolbar))
    /**
     * Because these fields have non-null types, a missing id makes construction throw at once
     * instead of failing at a later use.
     */
    @JvmField val tvMreTip: TextView = rootView.findViewById(R.id.tv_mre_tip)
    @JvmField val edtMreInput: TextView = rootView.findViewById(R.id.edt_mre_input)
    @JvmField val ivMreClear: View = rootView.findViewById(R.id.iv_mre_clear)
    @JvmField val ivMrePaste: View = rootView.findViewById(R.id.iv_mre_paste)
    @JvmField val btnMreFetch: View = rootView.findViewById(R.id.btn_mre_fetch)
    @JvmField val mreGroup: View = rootView.findViewById(R.id.mre_group)
    @JvmField val tvMreSize: TextView = rootView.findViewById(R.id.tv_mre_size)
    @JvmField val tvMreDownloadAll: TextView = rootView.findViewById(R.id.tv_mre_download_all)
    @JvmField val rvMre: RecyclerView = rootView.findViewById(R.id.rv_mre)
    @JvmField val btnMreLoadMore: View = rootView.findViewById(R.id.btn_mre_load_more)
    @JvmField val tvMreLoadMore: TextView = rootView.findViewById(R.id.tv_mre_load_more)
    @JvmField val tvMreHelp: TextView = rootView.findViewById(R.id.tv_mre_help)
    @JvmField val flMreLoading: View = rootView.findViewById(R.id.fl_mre_loading)
    @JvmField val vMreLoading: View = rootView.findViewById(R.id.v_mre_loading)

    companion object {
        // Inflating with a null parent and false leaves the root unattached and without parent
        // layout params until the caller attaches it.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            MultiResourceExtractBinding(inflater.inflate(R.layout.multi_resource_extract, null, false))
    }
}
