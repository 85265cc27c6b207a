/*
 * A native container view that gives each TextView added directly to it a SelectEntireMessage
 * selection callback, and removes that callback when the child is taken out.
 */
package expo.modules.supportchatmessageselection

import android.content.Context
import android.view.View
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

internal class MessageSelectionHost(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  override fun onViewAdded(child: View) {
    super.onViewAdded(child)
    // Other child views pass through unchanged, and TextViews nested deeper are not reached, since
    // this hook fires only for direct children.
    if (child is TextView) {
      child.customSelectionActionModeCallback =
        SelectEntireMessage(child)
    }
  }

  override fun onViewRemoved(child: View) {
    super.onViewRemoved(child)
    if (child is TextView) {
      // Only clear the callback this host installed
      val callback = child.customSelectionActionModeCallback
      if (callback is SelectEntireMessage) {
        child.customSelectionActionModeCallback = null
      }
    }
  }
}
