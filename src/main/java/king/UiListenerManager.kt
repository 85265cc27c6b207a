package king

import com.tencent.tauth.IUiListener

/**
 * The QQ sign-in listeners waiting for an answer, by request code: a sign-in leaves its listener
 * here, and the screen's onActivityResult takes it out.
 */
class UiListenerManager private constructor() {
    private val listeners = HashMap<Int, IUiListener>()

    @Synchronized
    fun setListener(requestCode: Int, listener: IUiListener) {
        listeners[requestCode] = listener
    }

    @Synchronized
    fun getListener(requestCode: Int): IUiListener? = listeners.remove(requestCode)

    companion object {
        private val instance = UiListenerManager()

        @JvmStatic
        fun instance() = instance
    }
}
