package expo.modules.supportchatmessageselection

import android.text.Selection
import android.text.Spannable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

/**
 * The selection callback of a support-chat message: when a selection starts, it takes the whole
 * message, and the system's actions (copy, share...) stay in the menu.
 */
internal class SelectEntireMessage(private val message: TextView) : ActionMode.Callback {
  override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
    val text = message.text
    if (text is Spannable) Selection.setSelection(text, 0, text.length)
    return true
  }

  override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false

  override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false

  override fun onDestroyActionMode(mode: ActionMode?) = Unit
}
