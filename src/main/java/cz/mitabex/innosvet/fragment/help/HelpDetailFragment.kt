/*
 * Renders one help topic passed as a HelpItem in the fragment arguments. onViewCreated reads the
 * item, and populateItem sets the title and inflates one paragraph row per paragraph, with a
 * heading when one exists at the same index. After the first and second paragraphs it inserts
 * bullet rows, three at a time, through addBulletRows. A "more" button linking to a shop page is
 * made visible only for the sensor topic.
 */
package cz.mitabex.innosvet.fragment.help

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.helpers.formatHtmlText
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_help_detail.*
import kotlinx.android.synthetic.main.item_bullets.view.*
import kotlinx.android.synthetic.main.item_paragraph.view.*
import app.consumption.HelpItem

class HelpDetailFragment : BaseFragment() {

	override val layoutResId = R.layout.fragment_help_detail

	override fun getTitleResId() = R.string.page_help_title

	private fun populateItem(item: HelpItem) {
		activity?.setTitle(item.title)
		if (item.title == R.string.page_help_sensor_title) {
			btnMore.visibility = View.VISIBLE
		}
		// paragraphs, headings and bullets are all asserted non-null, so an item missing any of
		// them throws here.
		item.paragraphs!!.forEachIndexed { index, text ->
			val view = layoutInflater.inflate(R.layout.item_paragraph, helpDetail_helpContainer, false)
			if (item.extras == null) {
				view.paragraph_description.setText(text)
			} else {
				// When extras are present, the paragraph is formatted as HTML with those extras
				// instead of being set as a plain resource.
				view.paragraph_description.text = resources.formatHtmlText(text, item.extras!!)
			}
			if (item.headings!!.size > index) {
				view.txtTitle.setText(item.headings!![index])
			} else {
				view.txtTitle.visibility = View.GONE
			}
			helpDetail_helpContainer.addView(view)
			if (item.bullets!!.isNotEmpty()) {
				// Example: with 5 bullets, paragraph 0 is followed by bullets 0–2 and paragraph 1
				// by bullets 3–4. Bullets from index 6 on are never shown.
				if (index == 0) addBulletRows(item, 0, 3)
				if (index == 1) addBulletRows(item, 3, 3)
			}
		}
	}

	override fun initViews() {
		btnMore.setClickAction {
			openUrl("https://www.shop.example/senzor-spotreby")
		}
	}

	fun addBulletRows(item: HelpItem, start: Int, length: Int) {
		item.bullets!!.forEachIndexed { index, bullet ->
			if (index < start) return@forEachIndexed
			// This return leaves addBulletRows entirely, not just the current lambda call, because
			// forEachIndexed is inline.
			if (index >= start + length) return
			val view = layoutInflater.inflate(R.layout.item_bullets, helpDetail_helpContainer, false)
			view.bullets_text.setText(bullet)
			if (item.bulletTitles!!.size > index) {
				view.txtBulletTitle.setText(item.bulletTitles!![index])
			} else {
				view.txtBulletTitle.visibility = View.GONE
			}
			helpDetail_helpContainer.addView(view)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		mainActivity?.selectNavigationItem(2)
		// The cast fails if ITEM is absent or the arguments are null.
		val item = arguments?.get(ParamKey.ITEM.name) as HelpItem
		populateItem(item)
		trackScreen(bundleOf("title" to item.title))
	}

	/**
	 * Automatic screen logging is turned off here. onViewCreated calls trackScreen itself with the
	 * item's title.
	 */
	override fun shouldLogScreen() = false

}
