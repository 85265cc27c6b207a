package king

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bravilin.king.downloader.ui.activity.MediaPreviewActivity
import androidx.lifecycle.lifecycleScope
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.entity.BaseResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import java.util.WeakHashMap

/**
 * App-wide helpers that the screens call as statics.
 */
object BitmapViewUtils {
    /** The application context, set by KingApp when the process starts. */
    @JvmField
    var appContext: Context? = null

    /** The install channel, reported to the crash and analytics SDKs. */
    @JvmStatic
    fun channel() = "official"

    /**
     * scope.launch(context, block) for Java callers; bit 1 of [defaults] leaves the context out.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, defaults: Int): Job =
        scope.launch(if (defaults and 1 != 0 || context == null) EmptyCoroutineContext else context, block = block)

    // Common UI helpers of the screens. Their Kotlin forms are in ViewExtensions.kt.

    /** VISIBLE when [visible], otherwise GONE. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** A short toast, shown on the main thread whichever thread asks. */
    @JvmStatic
    fun showToast(context: Context, message: String?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            Handler(Looper.getMainLooper()).post { showToast(context, message) }
        }
    }

    /** A click on [view] (a toolbar's back or close button) finishes the activity that shows it. */
    @JvmStatic
    fun setupBackButton(view: View) {
        view.setOnClickListener { findActivity(it.context)?.finish() }
    }

    private fun findActivity(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }

    /** One loading dialog per activity. */
    private val loadingDialogs = WeakHashMap<Activity, LoadingDialog>()

    /**
     * Shows the activity's loading dialog with [message]; while it shows, a second call only changes
     * the message. With a [callback] the user may cancel it (back key), and the callback hears that;
     * without one it stays until [hideLoading].
     */
    @JvmStatic
    fun showLoading(activity: Activity, message: String?, callback: ExtractCallback?) {
        if (activity.isFinishing) return
        val dialog = loadingDialogs.getOrPut(activity) { LoadingDialog(activity) }
        dialog.message = message
        dialog.listener = callback
        dialog.show()
    }

    @JvmStatic
    fun hideLoading(activity: Activity) {
        loadingDialogs.remove(activity)?.dismiss()
    }

    /** Toasts the message of a failed response, or a general failure text when it has none. */
    @JvmStatic
    fun showErrorResponse(context: Context, response: BaseResponse<*>) {
        val message = response.msg
        showToast(context, if (message.isNullOrBlank()) context.getString(R.string.common_request_failed) else message)
    }

    @JvmStatic
    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /**
     * Runs [callback] once the app may write to the shared storage: at once from Android 10, where
     * the gallery takes files through MediaStore without a permission; before that once the storage
     * permission is granted. When it is not, the system asks for it and the user acts again.
     */
    @JvmStatic
    fun requestPermission(callback: Runnable, activity: Activity) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= 29 ||
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        ) {
            callback.run()
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 0)
        }
    }

    /** The last path segment of [url] (query and fragment left out), or null when it has none. */
    @JvmStatic
    fun getFileName(url: String): String? = Uri.parse(url).lastPathSegment

    /** Registers the one state listener of the player service [loader] (a ResourceLoader). */
    @JvmStatic
    fun setPlayerListener(loader: ResourceLoaderFactory, listener: PlayerStateListener) {
        (loader as ResourceLoader).listener = listener
    }

    /** Puts the cursor in [editText] and shows the keyboard for it. */
    @JvmStatic
    fun setupInput(editText: EditText) {
        editText.requestFocus()
        editText.post {
            val inputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, 0)
        }
    }

    /**
     * The save's VIP check with the server: the user's status is read again (and the time of the
     * check kept); only a user whom the server answers as VIP runs [callback]. A session that the
     * server does not know (401) ends and login is offered; anyone else whom the server answers (a
     * user who is not signed in gets 401 too) is offered VIP; a failed request saves nothing and
     * shows its error.
     */
    @JvmStatic
    fun showVipDialog(callback: Runnable, activity: MediaPreviewActivity) {
        activity.showExtractDialog(activity.getString(R.string.common_loading), null)
        activity.lifecycleScope.launch {
            val response = DependencyInjector.component().userRepositoryProvider.get().refreshUserInfo()
            UserSession.getInstance().lastCheckTime = System.currentTimeMillis()
            BitmapViewUtils.hideLoading(activity)
            if (response.isSuccess && response.data != null && activity.userViewModel.isVip()) {
                callback.run()
            } else if (response.code == 401 && activity.userViewModel.isLogin()) {
                showTokenExpiredDialog(activity, activity.userViewModel)
            } else if (response.isSuccess || response.code == 401) {
                val hint = HintDialog(activity)
                hint.binding.tvTitle.text = activity.getString(R.string.join_vip_title_1)
                hint.listener = HintDialogListener(activity)
                hint.show()
            } else {
                showErrorResponse(activity, response)
            }
        }
    }

    /**
     * The server no longer knows the session (401): the dialog cannot be cancelled, so the user
     * must confirm the expired token, which signs out and opens the login screen.
     */
    @JvmStatic
    fun showTokenExpiredDialog(activity: Activity, userViewModel: UserViewModel) {
        val dialog = ExtractClipboardDialog(activity)
        dialog.title = activity.getString(R.string.common_token_expired_dialog_title)
        dialog.confirmText = activity.getString(R.string.common_confirm)
        dialog.listener = TokenExpiredListener(activity, userViewModel)
        dialog.dialog.setCancelable(false)
        dialog.show()
    }

}
