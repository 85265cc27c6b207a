package king

import com.bravilin.king.downloader.widget.ImageEraseEditor

/** The editor's steps; those before editor.curStepIndex are applied, the rest can be redone. */
class StepList(private val editor: ImageEraseEditor) : ArrayList<EraseStep>() {
    /** Applies a new step after the applied ones; the steps that undo had stepped back over go. */
    fun push(step: EraseStep) {
        subList(editor.curStepIndex, size).clear()
        add(step)
        editor.curStepIndex = size
        editor.listener?.updateStepControls(editor.curStepIndex, this)
    }
}
