/*
 * Checks that the SupportChatMessageSelection module, given a selectable TextView as a child of
 * its host view, makes a started selection cover the whole text. It also checks that the module
 * takes its selection callback away again when the view is removed.
 */
package expo.modules.supportchatmessageselection

import android.text.Selection
import android.widget.TextView
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SupportChatMessageSelectionModuleTest {
    @Test
    fun aMessageMountedInTheHostSelectsWholeUntilItIsRemoved() {
        val app = RuntimeEnvironment.getApplication()
        val module = AppContext(app).registry.getValue("SupportChatMessageSelection")
        val host = module.createView(app)
        val message = TextView(app).apply { setTextIsSelectable(true); text = "您好，订单已经退款" }

        module.addChildView(host, message)
        // A null mode and menu are enough here: the check is only that creating the action mode
        // selects from 0 to the text's length.
        message.customSelectionActionModeCallback.onCreateActionMode(null, null)
        assertEquals(0 to message.text.length, Selection.getSelectionStart(message.text) to Selection.getSelectionEnd(message.text))

        module.removeChildView(host, message)
        assertNull(message.customSelectionActionModeCallback)
    }
}
