package king

import java.text.DecimalFormat
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** A width and height (or x and y), from ints or floats. */
class FloatPoint(x: Number, y: Number) {
    @JvmField val x = x.toFloat()
    @JvmField val y = y.toFloat()
}

object FormatUtils {
    @JvmStatic
    fun getTimestamp() = System.currentTimeMillis()

    /** Up to two decimals, e.g. 1.5 or 0.75. */
    @JvmStatic
    fun getDecimalFormat() = DecimalFormat("0.##")
}

object StringConcat {
    @JvmStatic
    fun concat(first: String, second: String, third: String) = first + second + third

    @JvmStatic
    fun toText(value: Long) = value.toString()
}

object StringFormatter {
    @JvmStatic
    fun concat(first: String, second: String) = first + second

    @JvmStatic
    fun concatInt(first: String, second: Int) = first + second
}

/** The app's background executor. */
class AppExecutors {
    companion object {
        private val background: Executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun background() = background
    }
}
