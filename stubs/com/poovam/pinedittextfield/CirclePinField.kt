// Stand-in for com.poovam.pinedittextfield.CirclePinField (pin-edittext-field library, not served): the PIN field
// the layouts use (the library draws circles; this one is a plain PinField).
package com.poovam.pinedittextfield

import android.content.Context
import android.util.AttributeSet

class CirclePinField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PinField(context, attrs)
