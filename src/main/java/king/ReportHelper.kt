package king

/** The QQ open SDK's usage report: extra values that go with the next report (here only logged). */
class ReportHelper private constructor() {
    private val extras = HashMap<String, Any>()

    @Synchronized
    fun setExtras(key: String, value: String, flag: Boolean) {
        extras[key] = value.ifEmpty { flag }
        OpenSdkLog.debug("openSDK_LOG.report", "extras: $extras")
    }

    companion object {
        private val instance = ReportHelper()

        @JvmStatic
        fun instance() = instance
    }
}
