/*
 * Shows the media download service's tasks as a list of two sections: unfinished tasks, then
 * finished ones, each under a title carrying its count, with a footer marker after the finished
 * section. onCreate gets the service from the injector before super.onCreate, binds the views,
 * fills the shared items list through refreshList and then registers a global state listener with
 * the activity lifecycle. refreshList rewrites the same list instance the adapter was built with
 * and does not notify the adapter itself. Taps on an item's buttons reach onChildClick, which
 * plays, deletes or cancels, or retries the task, launching service calls in lifecycleScope.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bravilin.king.downloader.R
import king.ActivityDownloadListBinding
import king.BackClickListener
import king.ChildClickListener
import king.DeleteItemListener
import king.DependencyInjector
import king.DownloadHost
import king.DownloadItemViewHolder
import king.DownloadListAdapter
import king.DownloadSortComparator
import king.DownloadStateListener
import king.DownloadTask
import king.ExtractClipboardDialog
import king.MediaDownloadService
import king.MediaDownloadServiceImpl
import king.ExtractCallback
import king.RemoveMissingItemListener
import king.finishOnClick
import king.closeQuietly
import king.openInputStream
import king.showLoadingDialog
import king.toast
import kotlinx.coroutines.launch

/**
 * 下载列表：按状态分为 Downloading 与 Download Success 两组展示。
 */
class DownloadListActivity : AppCompatActivity(), DownloadHost,
    ChildClickListener<DownloadTask, DownloadItemViewHolder> {

    /**
     * Set in onCreate. refreshList casts it to MediaDownloadServiceImpl, so any other
     * implementation throws ClassCastException there.
     */
    lateinit var mediaDownloadService: MediaDownloadService

    private lateinit var binding: ActivityDownloadListBinding

    /**
     * Holds mixed rows: String section titles, DownloadTask entries and the FOOTER marker.
     */
    private val items = mutableListOf<Any>()
    /**
     * Built with the items list instance itself, so changes refreshList makes to items are what
     * this adapter reads.
     */
    val adapter = DownloadListAdapter(items, this)

    /**
     * Snapshots from the last refreshList call, split by whether status equals FINISHED.
     */
    private var downloadingList: List<DownloadTask> = emptyList()
    private var successList: List<DownloadTask> = emptyList()

    fun cancelDownload(download: DownloadTask) {
        // Runs in lifecycleScope, so the coroutine is cancelled if the activity is destroyed
        // before the call returns.
        lifecycleScope.launch {
            mediaDownloadService.cancelDownload(download)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        mediaDownloadService = DependencyInjector.component().mediaDownloadServiceProvider.get()
        super.onCreate(savedInstanceState)
        val inflated = ActivityDownloadListBinding.inflate(layoutInflater)
        setContentView(inflated.root)
        binding = inflated
        inflated.toolbar.ivBack.finishOnClick()
        binding.toolbar.tvTitle.text = getString(R.string.dl_title)
        (binding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        binding.recyclerView.adapter = adapter
        // Fills the list before the state listener is registered below.
        refreshList()
        // Passing the lifecycle lets the service tie this callback to the activity's lifecycle.
        mediaDownloadService.addGlobalCallback(
            DownloadStateListener(this),
            lifecycle,
        )
        binding.btnAction.setOnClickListener(BackClickListener(this, 4))
    }

    override fun provideContext(): Context {
        return this
    }

    override fun showToast(message: String) = toast(message)

    override fun showMessage(message: String, callback: ExtractCallback) =
        showLoadingDialog(message, callback)

    override fun clearResources() {
        TODO("Not yet implemented")
    }

    /**
     * Clears items, reloads tasks from the service, then adds a title plus its tasks for each
     * non-empty group. Example: 2 unfinished and 3 finished tasks give title, 2 tasks, title, 3
     * tasks, footer, which is 8 rows. With no tasks, items stays empty and no footer is added.
     */
    fun refreshList() {
        items.clear()
        // 从服务重新装载最新状态
        (mediaDownloadService as MediaDownloadServiceImpl).loadDownloads()
        val downloads =
            (mediaDownloadService as MediaDownloadServiceImpl).downloadTasks
        // The two filters are complements, so each task lands in exactly one list. The two groups
        // use different comparator arguments.
        downloadingList =
            downloads.filter { it.status != MediaDownloadServiceImpl.FINISHED }
                .sortedWith(DownloadSortComparator(5))
        successList =
            downloads.filter { it.status == MediaDownloadServiceImpl.FINISHED }
                .sortedWith(DownloadSortComparator(6))
        if (downloadingList.isNotEmpty()) {
            val title =
                getString(R.string.dl_title_downloading, downloadingList.size)
            items.add(title)
            items.addAll(downloadingList)
        }
        if (successList.isNotEmpty()) {
            val title =
                getString(R.string.dl_title_download_success, successList.size)
            items.add(title)
            items.addAll(successList)
            // 列表末尾的占位条目
            items.add(DownloadListAdapter.FOOTER)
        }
    }

    /**
     * Picks the action by comparing the clicked view with the views in the holder's binding.
     */
    override fun onChildClick(data: DownloadTask, vh: DownloadItemViewHolder, view: View, position: Int) {
        val childBinding = vh.binding
        when (view) {
            childBinding.playButton -> {
                // Tapping play on a task that is not FINISHED does nothing.
                if (data.status == MediaDownloadServiceImpl.FINISHED) {
                    val uri = Uri.parse(data.uri)
                    // The stream is opened only to check that the file is still readable, and it
                    // is closed right away.
                    val inputStream = openInputStream(uri)
                    if (inputStream != null) {
                        inputStream.closeQuietly()
                        val mediaType = data.mediaType
                        startActivity(
                            Intent(this, MediaPlayActivity::class.java)
                                .putExtra("URI_EXTRA", uri)
                                .putExtra("MEDIA_TYPE_EXTRA", mediaType),
                        )
                    } else {
                        // 文件已不存在，询问是否移除该条目
                        ExtractClipboardDialog(this@DownloadListActivity).run {
                            title = getString(R.string.common_dialog_hint_title)
                            content =
                                getString(R.string.dl_item_deleted_dialog_content)
                            cancelText = getString(R.string.common_cancel)
                            confirmText = getString(R.string.common_remove)
                            // On confirm, the listener receives this activity and the missing
                            // task.
                            listener =
                                RemoveMissingItemListener(
                                    this@DownloadListActivity,
                                    data
                                )
                            show()
                        }
                    }
                }
            }

            childBinding.deleteButton -> {
                // 这些状态先弹窗确认，其余状态直接删除
                val deletable =
                    data.status == MediaDownloadServiceImpl.WAITING ||
                            data.status == MediaDownloadServiceImpl.DOWNLOADING ||
                            data.status == MediaDownloadServiceImpl.MERGING ||
                            data.status == MediaDownloadServiceImpl.SAVING ||
                            data.status == 8
                // Confirming in the dialog hands the task to DeleteItemListener.
                if (deletable) {
                    ExtractClipboardDialog(this@DownloadListActivity).run {
                        title = getString(R.string.common_dialog_hint_title)
                        content = getString(R.string.dl_delete_single_dialog_content)
                        cancelText = getString(R.string.common_cancel)
                        confirmText = getString(R.string.common_delete)
                        listener = DeleteItemListener(this@DownloadListActivity, data)
                        show()
                    }
                } else {
                    // Tasks in any other status go straight to cancelDownload with no dialog.
                    cancelDownload(data)
                }
            }

            childBinding.actionButton -> {
                // Retry is launched for every status. This branch does not check it.
                lifecycleScope.launch {
                    mediaDownloadService.retryDownload(data)
                }
            }
        }
    }

    companion object
}
