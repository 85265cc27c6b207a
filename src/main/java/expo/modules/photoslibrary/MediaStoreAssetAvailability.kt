/*
 * Classifies a MediaStore item URI as available, missing, inaccessible or permissionRequired by
 * checking its shape, then legacy storage permissions, then the trash flag on Android R and later,
 * and finally by opening the file for reading.
 */
package expo.modules.photoslibrary

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.net.toUri
import java.io.FileNotFoundException

fun getMediaStoreAssetAvailability(context: Context, assetId: String): String {
  val uri = assetId.toUri()
  require(
    uri.scheme == "content" &&
      uri.authority == MediaStore.AUTHORITY &&
      uri.pathSegments.size == 4 &&
      uri.pathSegments[2] == "media" &&
      uri.pathSegments[3].toLongOrNull() != null,
  ) { "expected a MediaStore item URI" }

  // Only before Android Q, and only when both read and write permissions are denied.
  if (
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
    context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
  ) {
    return "permissionRequired"
  }

  val resolver = context.contentResolver
  return try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Queries leave out trashed rows by default, so this argument is needed to read IS_TRASHED
      // at all.
      val includeTrashedQuery =
        Bundle().apply {
          putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE)
        }

      // Rows that are in the trash are reported as missing.
	      val isTrashed =
	        resolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_TRASHED), includeTrashedQuery, null)?.use { cursor ->
	          cursor.moveToFirst() && cursor.getInt(0) != 0
	        } ?: error("MediaStore did not return an asset cursor")

      if (isTrashed) {
        return "missing"
      }
    }

    // Opening and closing the descriptor proves the file can be read; a null cursor or descriptor
    // throws IllegalStateException, which is not caught here.
    resolver.openFileDescriptor(uri, "r")?.use { } ?: error("MediaStore did not return an asset descriptor")
    "available"
  } catch (e: FileNotFoundException) {
    "missing"
  } catch (e: SecurityException) {
    "inaccessible"
  }
}
