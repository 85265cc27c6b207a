package king

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.DownloadListActivity
import java.io.Closeable
import java.io.InputStream

/** View binding of activity_download_tasks, the downloads list. */
class ActivityDownloadListBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    @JvmField val btnAction: View = root.findViewById(R.id.btn_action)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityDownloadListBinding(inflater.inflate(R.layout.activity_download_tasks, null, false))
    }
}

/** View binding of item_download, one download row. */
class DownloadItemBinding(@JvmField val root: View) {
    @JvmField val tvTitle: TextView = root.findViewById(R.id.tv_title)
    @JvmField val tvStatus: TextView = root.findViewById(R.id.tv_status)
    @JvmField val playButton: View = root.findViewById(R.id.play_button)
    @JvmField val deleteButton: View = root.findViewById(R.id.delete_button)
    @JvmField val actionButton: View = root.findViewById(R.id.action_button)
}

/** What the downloads UI calls on its screen. */
interface DownloadHost {
    fun provideContext(): Context

    fun showToast(message: String)

    fun showMessage(message: String, callback: ExtractCallback)

    fun clearResources()
}

/** A click on a child view of an adapter's row. */
interface ChildClickListener<T, VH> {
    fun onChildClick(data: T, vh: VH, view: View, position: Int)
}

class DownloadItemViewHolder(@JvmField val binding: DownloadItemBinding) : RecyclerView.ViewHolder(binding.root)

/** The downloads list: String group headers, DownloadTask rows and the [FOOTER]; row buttons go to [listener]. */
class DownloadListAdapter(
    private val items: MutableList<Any>,
    private val listener: ChildClickListener<DownloadTask, DownloadItemViewHolder>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size

    /** The row of the task with this id, or -1. */
    fun positionOf(id: Long) = items.indexOfFirst { it is DownloadTask && it.id == id }

    override fun getItemViewType(position: Int) = when (items[position]) {
        is DownloadTask -> TYPE_TASK
        FOOTER -> TYPE_FOOTER
        else -> TYPE_HEADER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_TASK) {
            return DownloadItemViewHolder(DownloadItemBinding(LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false)))
        }
        val text = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(36, 24, 36, 12)
        }
        return object : RecyclerView.ViewHolder(text) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder !is DownloadItemViewHolder) {
            (holder.itemView as TextView).text = if (item == FOOTER) holder.itemView.context.getString(R.string.dl_footer) else item as String
            return
        }
        val task = item as DownloadTask
        val binding = holder.binding
        val context = binding.root.context
        binding.tvTitle.text = task.title.ifBlank { task.fileName }
        val service = DependencyInjector.component().mediaDownloadServiceProvider.get() as MediaDownloadServiceImpl
        binding.tvStatus.text = when (task.status) {
            MediaDownloadServiceImpl.FINISHED -> Uri.parse(task.uri).lastPathSegment
            MediaDownloadServiceImpl.FAILED -> context.getString(R.string.dl_status_failed) + (service.errors[task.id]?.let { " ($it)" } ?: "")
            MediaDownloadServiceImpl.WAITING -> context.getString(R.string.dl_status_waiting)
            else -> service.progress[task.id]?.let { (down, total) ->
                Formatter.formatFileSize(context, down) + if (total > 0) " / " + Formatter.formatFileSize(context, total) else ""
            } ?: context.getString(R.string.dl_status_waiting)
        }
        binding.playButton.visibility = if (task.status == MediaDownloadServiceImpl.FINISHED) View.VISIBLE else View.GONE
        binding.actionButton.visibility = if (task.status == MediaDownloadServiceImpl.FAILED) View.VISIBLE else View.GONE
        for (view in listOf(binding.playButton, binding.deleteButton, binding.actionButton)) {
            view.setOnClickListener { listener.onChildClick(task, holder, it, holder.bindingAdapterPosition) }
        }
    }

    companion object {
        /** The last entry of the list when it has finished downloads. */
        @JvmField
        val FOOTER = Any()

        private const val TYPE_HEADER = 0
        private const val TYPE_TASK = 1
        private const val TYPE_FOOTER = 2
    }
}

/** The list's orders: 5 the unfinished tasks oldest first (as they run), 6 the finished ones newest first. */
class DownloadSortComparator(private val which: Int) : Comparator<DownloadTask> {
    override fun compare(a: DownloadTask, b: DownloadTask) = if (which == 5) a.id.compareTo(b.id) else b.id.compareTo(a.id)
}

/** Live updates of the downloads list: a new status rebuilds the list, progress redraws the task's row. */
class DownloadStateListener(private val activity: DownloadListActivity) : MediaDownloadCallback {
    override fun onProgress(task: DownloadTask, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Long) {
        val row = activity.adapter.positionOf(task.id)
        if (row >= 0) activity.adapter.notifyItemChanged(row) else onStatusChanged(task)
    }

    override fun onStatusChanged(task: DownloadTask) {
        activity.refreshList()
        activity.adapter.notifyDataSetChanged()
    }

    override fun onError(task: DownloadTask, message: String, code: String) = onStatusChanged(task)
}

/** Removes the row of a finished download whose file is gone. */
class RemoveMissingItemListener(private val activity: DownloadListActivity, private val task: DownloadTask) : DialogListener {
    override fun onConfirm() = activity.cancelDownload(task)
}

/** Deletes (and stops) a download after the question. */
class DeleteItemListener(private val activity: DownloadListActivity, private val task: DownloadTask) : DialogListener {
    override fun onConfirm() = activity.cancelDownload(task)
}

/** The list's second title button (4): closes the screen. */
class BackClickListener(private val activity: DownloadListActivity, @Suppress("unused") private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) = activity.finish()
}

/** The stream of [uri], or null when it cannot be opened (the file is gone). */
fun Context.openInputStream(uri: Uri): InputStream? = try {
    contentResolver.openInputStream(uri)
} catch (e: Exception) {
    null
}

fun Closeable.closeQuietly() = try {
    close()
} catch (e: Exception) {
}
