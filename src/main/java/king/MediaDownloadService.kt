package king

/** The media download engine: a persistent queue of download tasks. */
interface MediaDownloadService
