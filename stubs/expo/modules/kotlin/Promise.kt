// Stand-in for Expo Modules Core's Promise (see AppContext.kt): the answer to one JavaScript call.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}

/** The host's promise: it keeps the first answer, as a JavaScript promise settles only once. */
class PromiseImpl : Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var error: CodedException? = null
    private set

  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(exception: CodedException) = settle { error = exception }

  @Synchronized
  private fun settle(answer: () -> Unit) {
    if (isSettled) return
    answer()
    isSettled = true
  }
}
