// Stand-in for Expo Modules Core's view definition (see ../AppContext.kt): View(Class) { ... } in a
// module definition names the native view class that the host creates for JavaScript.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

/** A native view that an Expo module defines; the host creates it with (context, appContext). */
abstract class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)

class ViewDefinition(val viewClass: KClass<out View>, val isGroupView: Boolean)

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  var isGroupView = false

  /** Lets JavaScript children mount inside the view (the host adds them with addView). */
  inline fun <reified P : ViewGroup> GroupView(body: GroupViewDefinitionBuilder<P>.() -> Unit) {
    GroupViewDefinitionBuilder<P>().body()
    isGroupView = true
  }

  fun build() = ViewDefinition(viewClass, isGroupView)
}

class GroupViewDefinitionBuilder<P : ViewGroup>
