package king

/** Holder of the crash-report (Bugly) settings; KingApp reads it when it starts Bugly. */
object CrashReportSettings
