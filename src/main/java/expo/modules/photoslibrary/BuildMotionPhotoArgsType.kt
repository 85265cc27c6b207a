package expo.modules.photoslibrary

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of BuildMotionPhotoArgs when invoked, as a non-nullable type.
 */
object BuildMotionPhotoArgsType : Function0<KType> {
  override fun invoke(): KType = typeOf<BuildMotionPhotoArgs>()
}
