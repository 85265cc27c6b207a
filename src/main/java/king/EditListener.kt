package king

/** Hears the erase editor's steps change: [curStep] steps of [steps] are applied. */
interface EditListener {
    fun updateStepControls(curStep: Int, steps: ArrayList<EraseStep>)
}
