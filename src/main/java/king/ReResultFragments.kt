/*
 * Pages of the single-link result pager. The host sets text, items or audioItem before the view is
 * made. Both media pages share ReMediaResultFragment, which copies items into a ResourceAdapter
 * and sends each to the injected download helper. The audio page owns a ResourceLoader that it
 * makes on first use and releases with its view. The text page copies its text to the clipboard.
 * On every page, binding is non-null only between onCreateView and onDestroyView.
 */
package king

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.ResourcePreviewActivity

/**
 * A page of the single-link screen's videos or images: a grid of [items] (a tap previews one) and
 * "download all", which names the files after the result's [text].
 */
abstract class ReMediaResultFragment : Fragment(), ExtractHostView {
    @JvmField
    var text: String = ""

    /**
     * The adapter keeps its own copy of this list, so a change shows only after refresh().
     */
    @JvmField
    var items: ArrayList<ResourceItem> = ArrayList()

    @JvmField
    var binding: ReMediaResultBinding? = null

    /**
     * Made once per fragment, so it outlives each view and is reattached on view creation.
     */
    private val adapter = ResourceAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ReMediaResultBinding.inflate(inflater, container)
        binding.rvReResult.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.rvReResult.addItemDecoration(GridSpacingDecoration())
        binding.rvReResult.adapter = adapter
        binding.tvReDownloadAll.setOnClickListener {
            val helper = DependencyInjector.component().downloadHelperProvider.get()
            // A blank text falls back to the re_title string, and either one is cut to its first
            // 40 characters.
            val title = text.ifBlank { getString(R.string.re_title) }.take(40)
            // With three items the names are "title(1)" to "title(3)"; a single item keeps the
            // plain title.
            items.forEachIndexed { index, item -> helper.download(requireActivity(), item, if (items.size > 1) "$title(${index + 1})" else title) }
        }
        this.binding = binding
        refresh()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Replaces the adapter's copy with the current items and redraws the whole grid.
     */
    fun refresh() {
        adapter.items.clear()
        adapter.items.addAll(items)
        adapter.notifyDataSetChanged()
    }

    override fun onItemClick(data: Any, vh: RecyclerView.ViewHolder, view: View, position: Int) {
        // The tapped item goes to the preview as a Parcelable under "media_extra".
        startActivity(Intent(requireContext(), ResourcePreviewActivity::class.java).putExtra("media_extra", data as ResourceItem))
    }
}

class ReVideoResultFragment : ReMediaResultFragment()

class ReImageResultFragment : ReMediaResultFragment()

/** The audio page: plays the result's [audioItem] and downloads it. */
class ReAudioResultFragment : Fragment() {
    @JvmField
    var text: String = ""

    @JvmField
    var audioItem: ResourceItem? = null

    @JvmField
    var binding: ReAudioResultBinding? = null

    /** The page's player, made on first use and released with the page's view. */
    private var player: ResourceLoader? = null

    /**
     * Returns the factory type, so callers here cast back to ResourceLoader.
     */
    fun getLoader(): ResourceLoaderFactory = player ?: ResourceLoader().also { player = it }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ReAudioResultBinding.inflate(inflater, container)
        binding.tvReAudioPlay.setOnClickListener {
            val loader = getLoader() as ResourceLoader
            // Toggles from the player's current state, and the label then names the next action.
            val play = !loader.isPlaying()
            if (play) loader.play() else loader.pause()
            binding.tvReAudioPlay.setText(if (play) R.string.re_pause else R.string.re_play)
        }
        binding.tvReAudioDownload.setOnClickListener {
            audioItem?.let { DependencyInjector.component().downloadHelperProvider.get().download(requireActivity(), it, text.ifBlank { getString(R.string.re_result_tab_audio) }.take(40)) }
        }
        this.binding = binding
        // Loading starts as soon as the view exists and uses the item's headers; with no URL
        // nothing loads.
        audioItem?.url?.let { (getLoader() as ResourceLoader).load(requireContext(), it, audioItem?.headers) }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing and clearing the field means a recreated view gets a fresh player from
        // getLoader().
        player?.release()
        player = null
        binding = null
    }
}

/** The text page: the result's text, with a copy button. */
class ReTextResultFragment : Fragment() {
    @JvmField
    var text: String? = null

    @JvmField
    var binding: ResultTextBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ResultTextBinding.inflate(inflater, container)
        binding.tvContent.text = text
        binding.tvCopy.setOnClickListener {
            requireContext().getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("text", text))
            BitmapViewUtils.showToast(requireContext(), getString(R.string.re_copied))
        }
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
