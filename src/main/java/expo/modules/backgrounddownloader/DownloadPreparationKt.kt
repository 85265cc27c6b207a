@file:JvmName("DownloadPreparationKt")

package expo.modules.backgrounddownloader

/**
 * 90 s window handed to DownloadPreparation when it is created.
 */
const val DOWNLOAD_PREPARATION_TIMEOUT_MS = 90_000L
const val DOWNLOAD_PREPARATION_TIMEOUT_CODE = "ERR_PREPARATION_TIMEOUT"
