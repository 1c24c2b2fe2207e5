/*
 * A status banner inflated from part_status with a header, a description, an icon or value block,
 * an optional action button and bottom text. init hides the value fields and the description, so
 * each appears only after its setter runs. Most setters return the view itself so calls can be
 * chained. The style setters only swap the background color resource, except the accent style,
 * which also tints the action button. setValue hides the icon, so a value and the icon are not
 * shown together unless the icon is made visible again.
 */
package cz.mitabex.innosvet.view

import android.content.Context
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import app.helpers.setBackgroundTint
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.R.id as ViewIds

class StatusView(context: Context, attrs: AttributeSet) : LinearLayoutCompat(context, attrs) {
    init {
        View.inflate(context, R.layout.part_status, this)
        // Hides only the value title and the value; the value subtitle is left as the layout sets
        // it.
        hideValues()

        findViewById<View>(ViewIds.txtStatusDescription).visibility = View.GONE
    }

    fun setAccentStyle(): StatusView {
        findViewById<LinearLayout>(ViewIds.statusBackground).setBackgroundResource(R.color.colorAccent)

        val form = findViewById<Button>(ViewIds.btnStatusAction)
        // Besides the background, the accent style also tints the action button.
        setBackgroundTint(form, R.color.orangeLight)

        return this
    }

    fun setBlueStyle(): StatusView {
        findViewById<LinearLayout>(ViewIds.statusBackground).setBackgroundResource(R.color.blueLight)

        return this
    }

    fun setGreenStyle(): StatusView {
        findViewById<LinearLayout>(ViewIds.statusBackground).setBackgroundResource(R.color.green_dark)

        return this
    }

    fun hideIcon() {
        findViewById<View>(ViewIds.imgStatusIcon).visibility = View.GONE
    }

    fun hideValues(): StatusView {
        findViewById<View>(ViewIds.txtStatusValueTitle).visibility = View.GONE
        findViewById<View>(ViewIds.txtStatusValue).visibility = View.GONE

        return this
    }

    fun setOrangeStyle(): StatusView {
        findViewById<LinearLayout>(ViewIds.statusBackground).setBackgroundResource(R.color.orange_dark)

        return this
    }

    /**
     * The tag is stored on the button, where the listener can read it from the clicked view.
     */
    fun setAction(title: String, tag: String, listener: OnClickListener) {
        findViewById<Button>(ViewIds.btnStatusAction).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.btnStatusAction).text = title
        findViewById<Button>(ViewIds.btnStatusAction).tag = tag
        findViewById<Button>(ViewIds.btnStatusAction).setOnClickListener(listener)
    }

    fun setBottomText(text: Spanned): StatusView {
        findViewById<TextView>(ViewIds.txtBottomText).text = text
        findViewById<View>(ViewIds.txtBottomText).visibility = View.VISIBLE

        return this
    }

    fun setDescriptionRes(@StringRes description: Int): StatusView {
        findViewById<TextView>(ViewIds.txtStatusDescription).setText(description)
        findViewById<View>(ViewIds.txtStatusDescription).visibility = View.VISIBLE

        return this
    }

    fun setDescription(description: String): StatusView {
        findViewById<TextView>(ViewIds.txtStatusDescription).text = description
        findViewById<View>(ViewIds.txtStatusDescription).visibility = View.VISIBLE

        return this
    }

    fun setHeader(header: String): StatusView {
        findViewById<TextView>(ViewIds.txtStatusHeader).text = header

        return this
    }

    /**
     * Showing a value hides the status icon, because the two take turns in the banner.
     */
    fun setValue(value: String): StatusView {
        findViewById<View>(ViewIds.imgStatusIcon).visibility = View.GONE
        findViewById<View>(ViewIds.txtStatusValue).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtStatusValue).text = value

        return this
    }

    /**
     * Sets and shows both the value and its title, and hides the icon through setValue.
     */
    fun setValues(value: String, title: String): StatusView {
        setValue(value)
        setValueTitle(title)

        return this
    }

    fun setValueSubTitle(valueSubTitle: String): StatusView {
        findViewById<View>(ViewIds.txtStatusValueSubTitle).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtStatusValueSubTitle).text = valueSubTitle

        return this
    }

    fun setValueTitle(valueTitle: String): StatusView {
        findViewById<View>(ViewIds.txtStatusValueTitle).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtStatusValueTitle).text = valueTitle

        return this
    }

    /**
     * setBackgroundResource takes a resource ID, so color must be a color or drawable resource and
     * not a raw color value.
     */
    fun setBackground(color: Int) {
        findViewById<LinearLayout>(ViewIds.statusBackground).setBackgroundResource(color)
    }
}
