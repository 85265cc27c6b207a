// Stand-in for Expo Modules Core's module definition DSL (see ../AppContext.kt): ModuleDefinition
// { Name(...); Constants { ... }; AsyncFunction(...) { ... }; ... } keeps what a module declares.
package expo.modules.kotlin.modules

import android.app.Activity
import android.view.View
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

/** One function of a module: its argument types (as declared by the lambda) and its body. */
class FunctionDefinition(val argTypes: List<KClass<*>>, private val body: (List<Any?>) -> Any?) {
  val takesPromise: Boolean get() = argTypes.lastOrNull() == Promise::class

  fun invoke(args: List<Any?>): Any? {
    require(args.size == argTypes.size) { "expected ${argTypes.size} arguments, got ${args.size}" }
    // JavaScript has one number type: a number passed for a Double or Int parameter is converted.
    return body(args.mapIndexed { index, arg -> convert(arg, argTypes[index]) })
  }

  /**
   * Only numbers are converted here, and any other argument reaches the body unchanged; Expo
   * Modules Core converts every argument to its declared type and throws when it cannot.
   */
  private fun convert(arg: Any?, type: KClass<*>): Any? = when {
    arg !is Number -> arg
    type == Double::class -> arg.toDouble()
    type == Int::class -> arg.toInt()
    type == Long::class -> arg.toLong()
    else -> arg
  }
}

class ModuleDefinitionData(
  val name: String,
  val constants: () -> Map<String, Any?>,
  val asyncFunctions: Map<String, FunctionDefinition>,
  val syncFunctions: Map<String, FunctionDefinition>,
  val onDestroy: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
  val view: ViewDefinition?,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private var constants: () -> Map<String, Any?> = { emptyMap() }
  val asyncFunctions = LinkedHashMap<String, FunctionDefinition>()
  val syncFunctions = LinkedHashMap<String, FunctionDefinition>()
  private val onDestroy = ArrayList<() -> Unit>()
  private val onActivityResult = ArrayList<(Activity, OnActivityResultPayload) -> Unit>()
  var view: ViewDefinition? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(body: () -> Map<String, Any?>) {
    constants = body
  }

  // Not generic, so that a lambda without parameters picks it over the one-argument form.
  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = FunctionDefinition(emptyList()) { body() }
  }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    asyncFunctions[name] = FunctionDefinition(listOf(P0::class)) { body(it[0] as P0) }
  }

  /**
   * Async functions take at most two parameters in this stub, while Expo Modules Core declares
   * forms with many more.
   */
  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    asyncFunctions[name] = FunctionDefinition(listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }
  }

  /**
   * This stub only declares one-parameter sync functions, while Expo Modules Core accepts Function
   * with zero or more.
   */
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    syncFunctions[name] = FunctionDefinition(listOf(P0::class)) { body(it[0] as P0) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult += body
  }

  inline fun <reified T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).also(body).build()
  }

  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "a module definition needs a Name" },
    constants, asyncFunctions, syncFunctions, onDestroy, onActivityResult, view,
  )
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().also(body).build()
