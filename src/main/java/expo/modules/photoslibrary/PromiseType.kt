/*
 * Supplies the reflected KType of Promise as a no-argument function.
 */
package expo.modules.photoslibrary

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseType : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
