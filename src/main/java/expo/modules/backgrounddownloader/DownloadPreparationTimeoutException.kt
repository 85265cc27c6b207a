/*
 * Signals that the deadline passed before markPrepared succeeded.
 */
package expo.modules.backgrounddownloader

class DownloadPreparationTimeoutException :
  Exception("media download preparation timed out")
