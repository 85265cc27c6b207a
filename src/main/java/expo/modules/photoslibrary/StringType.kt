/*
 * Supplies the reflected KType of String as a no-argument function.
 */
package expo.modules.photoslibrary

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
