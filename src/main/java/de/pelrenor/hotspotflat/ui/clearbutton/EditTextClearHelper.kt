/*
 * Adds a clear button to an EditText. A text watcher shows clearIcon as the end compound drawable
 * only while the field holds text. A touch listener empties the field when a finger lifts over the
 * right padding area. The JvmName lets Java call setUpClearButtonWithActionForJava as a static
 * method of EditTextClearHelper.
 */
@file:JvmName("EditTextClearHelper")

package de.pelrenor.hotspotflat.ui.clearbutton

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText

/**
 * Helper function to set up proper behavior for clear button
 */
fun EditText.setUpClearButtonWithAction(start: Int, top: Int, bottom: Int, clearIcon: Int) {
    // The end slot starts empty; the watcher fills it only after the next text change.
    setCompoundDrawablesWithIntrinsicBounds(start, top, 0, bottom)

    addTextChangedListener(object: TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val clearButtonRes = if (editable != null && editable.isNotEmpty()) {
                clearIcon
            } else {
                0
            }
            setCompoundDrawablesWithIntrinsicBounds(start, top, clearButtonRes, bottom)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

    })

    setOnTouchListener { view, event ->
        var hasConsumed = false
        if (event.action == MotionEvent.ACTION_UP) {
            // The touch counts when it lifts at or past the view's right edge minus its right
            // compound padding, the strip holding the icon.
            if (event.rawX >= right - compoundPaddingRight) {
                this.setText("")
                view.performClick()
                hasConsumed = true
            }
        }
        // Unconsumed touches return false, so normal cursor handling still runs.
        hasConsumed
    }
}

fun setUpClearButtonWithActionForJava(
        editText: EditText, start: Int, top: Int, bottom: Int, clearIcon: Int) {
    editText.setUpClearButtonWithAction(start, top, bottom, clearIcon)
}
