/*
 * Registers the module and exposes MessageSelectionHost as a native view.
 */
package expo.modules.supportchatmessageselection

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class SupportChatMessageSelectionModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SupportChatMessageSelection")

    View(MessageSelectionHost::class) {
      UseCSSProps()
      // The group-view declaration lets children mount inside the host, which triggers its
      // onViewAdded hook.
      GroupView<MessageSelectionHost> {}
    }
  }
}
