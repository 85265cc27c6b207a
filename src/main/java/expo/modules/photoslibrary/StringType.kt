package expo.modules.photoslibrary

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String when invoked, as a non-nullable type.
 */
object StringType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
