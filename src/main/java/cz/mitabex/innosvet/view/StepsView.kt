/*
 * A three-step indicator inflated from view_steps, where setStep highlights one step's circle and
 * label with the accent color and greys the other two. Each branch sets all three steps, so the
 * result does not depend on earlier calls. A value outside 1 to 3 matches no branch and leaves the
 * current look unchanged.
 */
package cz.mitabex.innosvet.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.R.id as ViewIds

class StepsView : LinearLayoutCompat {
    /**
     * This is the only constructor, so the view needs an AttributeSet, as it gets when inflated
     * from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_steps, this)
    }

    /**
     * Steps are counted from 1.
     */
    fun setStep(step: Int) {
        when (step) {
            1 -> {
                // The active step's number view gets the filled accent circle and accent text, and
                // its label turns accent too.
                findViewById<View>(ViewIds.stepOne).setBackgroundResource(R.drawable.circle_accent_filled)
                findViewById<TextView>(ViewIds.stepOne).setTextColor(resources.getColor(R.color.colorAccent))
                findViewById<TextView>(ViewIds.stepOneLabel).setTextColor(resources.getColor(R.color.colorAccent))

                // The inactive steps get the grey circle and grey text on both the number and the
                // label.
                findViewById<View>(ViewIds.stepTwo).setBackgroundResource(R.drawable.circle_grey_filled)
                findViewById<TextView>(ViewIds.stepTwo).setTextColor(resources.getColor(R.color.colorGrey))
                findViewById<TextView>(ViewIds.stepTwoLabel).setTextColor(resources.getColor(R.color.colorGrey))

                findViewById<View>(ViewIds.stepThree).setBackgroundResource(R.drawable.circle_grey_filled)
                findViewById<TextView>(ViewIds.stepThree).setTextColor(resources.getColor(R.color.colorGrey))
                findViewById<TextView>(ViewIds.stepThreeLabel).setTextColor(resources.getColor(R.color.colorGrey))
            }
            2 -> {
                // Same pattern as step 1, with only the second step in the accent color.
                findViewById<View>(ViewIds.stepOne).setBackgroundResource(R.drawable.circle_grey_filled)
                findViewById<TextView>(ViewIds.stepOne).setTextColor(resources.getColor(R.color.colorGrey))
                findViewById<TextView>(ViewIds.stepOneLabel).setTextColor(resources.getColor(R.color.colorGrey))

                findViewById<View>(ViewIds.stepTwo).setBackgroundResource(R.drawable.circle_accent_filled)
                findViewById<TextView>(ViewIds.stepTwo).setTextColor(resources.getColor(R.color.colorAccent))
                findViewById<TextView>(ViewIds.stepTwoLabel).setTextColor(resources.getColor(R.color.colorAccent))

                findViewById<View>(ViewIds.stepThree).setBackgroundResource(R.drawable.circle_grey_filled)
                findViewById<TextView>(ViewIds.stepThree).setTextColor(resources.getColor(R.color.colorGrey))
                findViewById<TextView>(ViewIds.stepThreeLabel).setTextColor(resources.getColor(R.color.colorGrey))
            }
            3 -> {
                // Same pattern again, with only the third step in the accent color.
                findViewById<View>(ViewIds.stepOne).setBackgroundResource(R.drawable.circle_grey_filled)
                findViewById<TextView>(ViewIds.stepOne).setTextColor(resources.getColor(R.color.colorGrey))
                findViewById<TextView>(ViewIds.stepOneLabel).setTextColor(resources.getColor(R.color.colorGrey))

                findViewById<View>(ViewIds.stepTwo).setBackgroundResource(R.drawable.circle_grey_filled)
                findViewById<TextView>(ViewIds.stepTwo).setTextColor(resources.getColor(R.color.colorGrey))
                findViewById<TextView>(ViewIds.stepTwoLabel).setTextColor(resources.getColor(R.color.colorGrey))

                findViewById<View>(ViewIds.stepThree).setBackgroundResource(R.drawable.circle_accent_filled)
                findViewById<TextView>(ViewIds.stepThree).setTextColor(resources.getColor(R.color.colorAccent))
                findViewById<TextView>(ViewIds.stepThreeLabel).setTextColor(resources.getColor(R.color.colorAccent))
            }
        }
    }
}
