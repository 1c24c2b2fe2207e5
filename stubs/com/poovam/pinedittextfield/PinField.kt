// Stand-in for com.poovam.pinedittextfield.PinField (pin-edittext-field library, not served): an EditText that
// takes at most numberOfFields characters and tells its listener when that many have been entered.
package com.poovam.pinedittextfield

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.widget.EditText

open class PinField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {
    interface OnTextCompleteListener {
        fun onTextComplete(enteredText: String?): Boolean
    }

    /**
     * Fixed at four here; the library takes the count from a layout attribute.
     */
    private val numberOfFields = 4
    private var onTextCompleteListener: OnTextCompleteListener? = null

    init {
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(numberOfFields))
    }

    fun setOnTextCompleteListener(listener: OnTextCompleteListener) {
        onTextCompleteListener = listener
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Also called from EditText's constructor, before this class's fields are set.
        if (text?.length == numberOfFields && lengthAfter > 0) {
            // The return value is ignored here; the library closes the keyboard when it is true.
            onTextCompleteListener?.onTextComplete(text.toString())
        }
    }
}
