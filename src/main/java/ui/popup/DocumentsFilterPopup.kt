/*
 * Lets the user pick a date range and passes it to a DateRangeListener on confirm. The range comes
 * either from four presets (this week, this month, last month, last year) or from two date
 * pickers. Every choice writes dateFrom and/or dateTo in epoch milliseconds. refreshDateLabels
 * then shows the values, and highlightSelection marks the preset used, or none after a manual
 * pick. The pickers bound each other: the start cannot pass the chosen end or today, and the end
 * cannot precede the start.
 */
package ui.popup

import android.app.DatePickerDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.helpers.ValueFormatter
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import java.util.Calendar

class DocumentsFilterPopup(
	private val rootView: View, w: Int, h: Int, val listener: DateRangeListener
) : PopupWindow(rootView, w, h) {
	
	// Události
	interface DateRangeListener
	{
		// Called only from the confirm button, with a start that is always set and an end that
		// falls back to the current time.
		fun onRangeSelected(from: Long, to: Long)
	}
	
	/**
	 * Null until a preset or the start picker sets it; confirming does nothing while it is null.
	 */
	var dateFrom : Long? = null
	/**
	 * Null until chosen; a confirm with no end stores the current time here, and later confirms
	 * reuse that value.
	 */
	var dateTo : Long? = null
	
	init
	{
		// Zvýšení prostoru ve kterém se okno zobrazuje.
		elevation = 20.0f
		
		rootView.findViewById<TextView>(ViewIds.tvThisWeek).setClickAction { target ->
			
			// DNES
			val today = Calendar.getInstance()
			
			// The range ends at the moment of the click, not at the end of today.
			dateTo = today.timeInMillis
			
			// PO
			// The week is taken to start on Monday whatever the locale, so on a Sunday this is the
			// Monday before, not the next one.
			today.firstDayOfWeek = Calendar.MONDAY
			today.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
			// Only the weekday is changed, so dateFrom keeps the current time of day.
			dateFrom = today.timeInMillis
			
			refreshDateLabels()
			highlightSelection(target)
		}
		
		rootView.findViewById<TextView>(ViewIds.tvThisMonth).setClickAction { target ->
			
			// DNES
			val today = Calendar.getInstance()
			
			dateTo = today.timeInMillis
			
			// 1. DEN MĚSÍCE
			today.set(Calendar.DAY_OF_MONTH, 1)
			// Only the day of month changes. Clicked on the 15th at 10:00, the range runs from the
			// 1st at 10:00 until now.
			dateFrom = today.timeInMillis
			
			refreshDateLabels()
			highlightSelection(target)
		}
		
		rootView.findViewById<TextView>(ViewIds.tvLastMonth).setClickAction { target ->
			
			// Poslední měsíc
			val lastMonth = Calendar.getInstance()
			// Example: clicked on 15 March at 10:00, this gives 15 February, then 1 February 10:00
			// as the start. Adding a month gives 1 March 10:00 as the end, so the range stops at
			// the start of the current month.
			lastMonth.add(Calendar.MONTH, -1)
			lastMonth.set(Calendar.DAY_OF_MONTH, 1)
			dateFrom = lastMonth.timeInMillis
			lastMonth.add(Calendar.MONTH, 1)
			dateTo = lastMonth.timeInMillis
			
			refreshDateLabels()
			highlightSelection(target)
		}
		
		rootView.findViewById<TextView>(ViewIds.tvLastYear).setClickAction { target ->
			
			// Poslední rok
			val lastYear = Calendar.getInstance()
			// Starts at 1 January of the previous year with today's time of day. Adding 365 days
			// lands on 1 January of this year, or on 31 December of the previous year when that
			// year had 366 days.
			lastYear.add(Calendar.YEAR, -1)
			lastYear.set(Calendar.DAY_OF_YEAR, 1)
			dateFrom = lastYear.timeInMillis
			lastYear.add(Calendar.DAY_OF_YEAR, 365)
			dateTo = lastYear.timeInMillis
			
			refreshDateLabels()
			highlightSelection(target)
		}
		
		rootView.findViewById<FrameLayout>(ViewIds.layoutDateFrom).setClickAction { target ->
			
			val today = Calendar.getInstance()
			
			// The picker opens on today. Its month is zero-based like Calendar.MONTH, so it goes
			// into set unchanged. The new date keeps the current time of day.
			val datePicker = DatePickerDialog(rootView.context, { _, year, month, day ->
				val newDate = Calendar.getInstance()
				
				newDate.set(Calendar.YEAR, year)
				newDate.set(Calendar.MONTH, month)
				newDate.set(Calendar.DATE, day)
				
				dateFrom = newDate.timeInMillis
				
				refreshDateLabels()
				highlightSelection(null)
				
			}, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE))
			
			// Nastavení maximální hodnoty
			if (dateTo != null)
			{
				// A start later than the chosen end would invert the range, so the end caps it;
				// with no end chosen yet, today does.
				datePicker.datePicker.maxDate = dateTo!!
			}
			// Nastavení maximální hodnoty
			else
			{
				datePicker.datePicker.maxDate = System.currentTimeMillis()
			}
			
			datePicker.show()
		}
		
		rootView.findViewById<FrameLayout>(ViewIds.layoutDateTo).setClickAction { target ->
			
			val today = Calendar.getInstance()
			
			val datePicker = DatePickerDialog(rootView.context, { _, year, month, day ->
				val newDate = Calendar.getInstance()
				
				newDate.set(Calendar.YEAR, year)
				newDate.set(Calendar.MONTH, month)
				newDate.set(Calendar.DATE, day)
				
				dateTo = newDate.timeInMillis
				
				refreshDateLabels()
				highlightSelection(null)
				
			}, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE))
			
			// Nastavení maximální hodnoty
			datePicker.datePicker.maxDate = System.currentTimeMillis()
			
			// Nastavení minimální hodnoty
			if (dateFrom != null)
			{
				// An end before the start is blocked; with no start yet, only today bounds the
				// end.
				datePicker.datePicker.minDate = dateFrom!!
			}
			
			datePicker.show()
		}
		
		// Reports the range on every press but does not dismiss the popup.
		rootView.findViewById<Button>(ViewIds.btnConfirm).setClickAction {
			if (dateFrom == null)
			{
				return@setClickAction
			}
			
			if (dateTo == null)
			{
				dateTo = System.currentTimeMillis()
			}
			
			listener.onRangeSelected(dateFrom!!,dateTo!!)
		}
	}
	
	/**
	 * Resets all four preset labels to the accent colour, then marks target black. Null, passed
	 * after a manual pick, leaves no preset highlighted.
	 */
	private fun highlightSelection(target : TextView?) {
		val resources = rootView.resources
		
		rootView.findViewById<TextView>(ViewIds.tvThisWeek).setTextColor(resources.getColor(R.color.colorAccent))
		rootView.findViewById<TextView>(ViewIds.tvThisMonth).setTextColor(resources.getColor(R.color.colorAccent))
		rootView.findViewById<TextView>(ViewIds.tvLastMonth).setTextColor(resources.getColor(R.color.colorAccent))
		rootView.findViewById<TextView>(ViewIds.tvLastYear).setTextColor(resources.getColor(R.color.colorAccent))
		
		target?.setTextColor(resources.getColor(R.color.black))
	}
	
	/**
	 * Writes only the values that are set; a label whose value is still null keeps its current
	 * text.
	 */
	fun refreshDateLabels() {
		if (dateTo != null)
		{
			rootView.findViewById<TextView>(ViewIds.etDateTo).text = ValueFormatter.formatLongDate(dateTo!!)
		}
		
		if (dateFrom != null)
		{
			rootView.findViewById<TextView>(ViewIds.etDateFrom).text = ValueFormatter.formatLongDate(dateFrom!!)
		}
	}
	
	companion object
	{
		fun create(inflater: LayoutInflater, listener: DateRangeListener, y: Int) : DocumentsFilterPopup
		{
			// The popup spans the full screen width, and its height is the caller's y unchanged.
			val width = inflater.context.resources.displayMetrics.widthPixels
			val height = y
			
			return DocumentsFilterPopup(inflater.inflate(R.layout.window_documents_filter, null), width, height, listener)
		}
	}
}
