// Stand-in for Expo Modules Core's module holder (see AppContext.kt): the host's side of one module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module

class ModuleHolder(val module: Module, appContext: AppContext) {
  init {
    module.appContext = appContext
  }

  val definition = module.definition()
  val name: String get() = definition.name
  val constants: Map<String, Any?> get() = definition.constants()

  /**
   * Calls an AsyncFunction as JavaScript does: a function that takes the promise answers through
   * it; otherwise what it returns resolves the promise and what it throws rejects it.
   */
  fun call(methodName: String, args: List<Any?>, promise: Promise) {
    val function = definition.asyncFunctions[methodName]
      ?: return promise.reject(CodedException("ERR_METHOD_NOT_FOUND", "no function $methodName in $name", null))
    try {
      if (function.takesPromise) {
        function.invoke(args + promise)
      } else {
        // A function that returns nothing gives JavaScript null.
        promise.resolve(function.invoke(args).takeUnless { it == Unit })
      }
    } catch (error: CodedException) {
      promise.reject(error)
    } catch (error: Throwable) {
      promise.reject(CodedException("ERR_UNEXPECTED", error.message ?: error.javaClass.simpleName, error))
    }
  }

  /** Calls a synchronous Function: its value is returned (null for none, as in [call]) and what it throws reaches the caller. */
  fun callSync(methodName: String, args: List<Any?>): Any? =
    (definition.syncFunctions[methodName] ?: throw CodedException("ERR_METHOD_NOT_FOUND", "no function $methodName in $name", null))
      .invoke(args).takeUnless { it == Unit }

  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) =
    definition.onActivityResult.forEach { it(activity, payload) }

  fun onDestroy() = definition.onDestroy.forEach { it() }

  /** Creates the module's native view, as the host does when JavaScript renders it. */
  fun createView(context: Context): View {
    val view = definition.view ?: throw CodedException("ERR_VIEW_NOT_FOUND", "$name has no view", null)
    return view.viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, module.appContext)
  }

  /** Mounts or unmounts a JavaScript child inside the module's view; only a GroupView has children. */
  fun addChildView(parent: View, child: View) = group(parent).addView(child)

  fun removeChildView(parent: View, child: View) = group(parent).removeView(child)

  private fun group(parent: View): ViewGroup {
    if (definition.view?.isGroupView != true) throw CodedException("ERR_VIEW_NOT_GROUP", "$name's view takes no children", null)
    return parent as ViewGroup
  }
}
