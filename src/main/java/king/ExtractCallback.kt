package king

/**
 * Hears the user cancel a loading dialog while its work runs (see BitmapViewUtils.showLoading).
 */
fun interface ExtractCallback {
    fun onCancel()
}
