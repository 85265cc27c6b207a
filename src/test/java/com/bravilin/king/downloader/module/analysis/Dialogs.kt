/*
 * Lets tests read and press the dialog Robolectric saw shown last, walking its window's view tree
 * depth first.
 */
package com.bravilin.king.downloader.module.analysis

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The texts (title, message, buttons) of the dialog shown last. */
fun latestDialogTexts(): List<String> {
    val dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
    val texts = mutableListOf<String>()
    fun collect(view: View) {
        // Only visible, non-empty TextViews count, so the list follows view-tree order; the tests
        // index into it as title or message.
        if (view is TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty()) texts += view.text.toString()
        if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
    }
    collect(dialog.window!!.decorView)
    return texts
}

/** Clicks the button of the dialog shown last that reads [text]. */
fun clickDialogButton(text: String) {
    val dialog = ShadowDialog.getLatestDialog()
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    // Throws if no view has exactly that text. The main looper is idled after the click so posted
    // work runs before the caller checks.
    find(dialog.window!!.decorView)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
