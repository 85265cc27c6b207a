package king

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    @JvmStatic
    fun now() = Date()

    /** A date format of the device's time zone; callers set their pattern. */
    @JvmStatic
    fun createDateFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
}
