package king

import android.os.Handler
import android.os.Looper
import android.os.Message

/** A receiver of the app's events (android.os.Message, told apart by what). */
interface MessageHandler {
    fun handleMessage(msg: Message)
}

/**
 * The app's event bus: screens register for an event number (4: a WeChat sign-in answer) and
 * unregister when they close; [post] hands a message to each of them on the main thread. One bus
 * per application (in its dependency container).
 */
class EventCenter {
    /** The receivers of each event number. */
    @JvmField
    val observers = HashMap<Int, MutableList<MessageHandler>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(what: Int, handler: MessageHandler) {
        observers.getOrPut(what) { ArrayList() }.add(handler)
    }

    fun unregister(handler: MessageHandler) {
        observers.values.forEach { it.remove(handler) }
    }

    fun post(msg: Message) {
        mainHandler.post { observers[msg.what]?.toList()?.forEach { it.handleMessage(msg) } }
    }

    companion object {
        @JvmStatic
        fun instance(): EventCenter = DependencyInjector.component().eventCenterProvider.get()
    }
}
