/*
 * Supplies the reflected KType of BuildMotionPhotoArgs as a no-argument function.
 */
package expo.modules.photoslibrary

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BuildMotionPhotoArgsType : () -> KType {
  override fun invoke(): KType = typeOf<BuildMotionPhotoArgs>()
}
