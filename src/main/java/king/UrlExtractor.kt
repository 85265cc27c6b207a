package king

/** Finds the link in a share text ("... https://v.example/abc 复制此链接 ..."). */
object UrlExtractor {
    private val URL = Regex("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+")

    /** The first http(s) URL in [text], or null. */
    @JvmStatic
    fun extractUrl(text: String): String? = URL.find(text)?.value
}

/** Reads clipboard texts. */
object ClipboardTextExtractor {
    @JvmStatic
    fun extractText(text: CharSequence?): String? = text?.toString()
}
