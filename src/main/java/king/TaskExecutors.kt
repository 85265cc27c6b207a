package king

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** The app's timer thread, for countdowns and other repeated work. */
class TaskExecutors {
    companion object {
        private val scheduler: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor { Thread(it, "timer").apply { isDaemon = true } }
        }

        @JvmStatic
        fun scheduler(): ScheduledExecutorService = scheduler
    }
}
