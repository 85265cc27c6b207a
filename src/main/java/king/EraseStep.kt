package king

import android.graphics.Path
import java.io.File

/**
 * One stroke of the erase mask, in the erase view's coordinates: a brush line [width] wide (mode 1)
 * or a closed outline that is filled (mode 2). [image] is what processing the mask up to this step
 * gave, once it has been processed.
 */
class EraseStep(@JvmField val path: Path, @JvmField val width: Float, @JvmField val mode: Int) {
    @JvmField
    var image: EraseResult? = null
}

/** A processed image, kept in a file. */
class EraseResult(@JvmField val file: File) {
    fun path(): String = file.path
}
