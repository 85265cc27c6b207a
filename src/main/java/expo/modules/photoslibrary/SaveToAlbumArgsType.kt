/*
 * Supplies the reflected KType of SaveToAlbumArgs as a no-argument function.
 */
package expo.modules.photoslibrary

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SaveToAlbumArgsType : () -> KType {
  override fun invoke(): KType = typeOf<SaveToAlbumArgs>()
}
