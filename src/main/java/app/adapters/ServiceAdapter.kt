/*
 * Shows service offers as cards whose title, link, badge, colors and image come from each Service,
 * and whose action button is driven by a CountDownButton. Binding creates a new CountDownButton
 * for the holder. Attaching the row to the window starts it with the card title and MainActivity's
 * dataStore, and detaching stops it, so a countdown runs only while its card is attached. Button
 * and link taps go to the listener or open the service link, and then tag the tapped view with a
 * bundle naming the action and carrying CmbNote.
 */
package app.adapters

import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.helpers.openUrl
import app.helpers.setClickAction
import app.widgets.CountDownButton
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Service

class ServiceAdapter(
    private var services: List<Service>,
    val listener: ItemListAdapter.Listener<Service>
) : RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder>() {

    /**
     * countDownButton is lateinit and is assigned at the end of onBindViewHolder. RecyclerView
     * binds a holder before attaching it, so startCountDown finds it already set.
     */
    class ServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText : TextView = itemView.findViewById(R.id.txtTitle)
        val subTitleText : TextView = itemView.findViewById(R.id.txtSubTitle)
        val actionButton : TextView = itemView.findViewById<Button>(R.id.btnAction)
        val badgeText : TextView = itemView.findViewById(R.id.txtBadge)
        val bottomPanel : View = itemView.findViewById<RelativeLayout>(R.id.bottomPanel)
        val imageView : ImageView = itemView.findViewById(R.id.image)
        val okIcon : ImageView = itemView.findViewById(R.id.imgOk)
        lateinit var countDownButton : CountDownButton

        fun startCountDown() {
            println("###Attached service")
            // The cast works only when the list is hosted in MainActivity; any other context makes
            // it throw ClassCastException.
            val activity = itemView.context as MainActivity
            var itemName=titleText.text.toString()
            countDownButton.start(itemName, activity.dataStore)
        }

        fun stopCountDown() {
            println("###Destroy service")
            countDownButton.stop()
        }

        fun resetCountDown() {
            this.countDownButton.reset()
            countDownButton.refresh()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType : Int): ServiceViewHolder {
        val adView = LayoutInflater.from(parent.context).inflate(R.layout.item_service_ad, parent,false)
        return ServiceViewHolder(adView)
    }

    override fun onViewAttachedToWindow(holder: ServiceViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.startCountDown()
    }

    override fun onViewDetachedFromWindow(holder: ServiceViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.stopCountDown()
    }

    /**
     * Puts "#" in front of the stored hex, so "FF8800" parses as #FF8800. A null value becomes
     * "#null", and that or any other text parseColor rejects throws, so the fallback color is
     * returned instead.
     */
    fun parseColorOrDefault(color: String?, default : Int): Int {
        return try {
            Color.parseColor("#$color")
        } catch (e: Exception) {
            default
        }
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        val resources = holder.imageView.resources
        val service = services[position]

        holder.titleText.text = service.Title
        holder.subTitleText.text = service.LinkTitle
        holder.badgeText.text = service.BadgeLabel

        if(TextUtils.isEmpty(service.CTALink))
            holder.actionButton.text = service.ButtonLabel
        else
            holder.actionButton.text = service.CTALinkTitle

       val buttonColor : Int = parseColorOrDefault(service.ButtonColor, resources.getColor(R.color.colorAccent))
        holder.bottomPanel.setBackgroundColor(parseColorOrDefault(service.BackgroundColor, resources.getColor(R.color.orange)))
        holder.badgeText.setBackgroundColor(parseColorOrDefault(service.BadgeColor, resources.getColor(R.color.orange)))
        holder.actionButton.setBackgroundColor(buttonColor)

        holder.subTitleText.paintFlags = holder.subTitleText.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // With ordering enabled, a service the user already has shows the check icon instead of
        // the button, and the button appears only when its text is non-empty. With disableOrder
        // set, both are hidden.
        if( !service.disableOrder ) {
            if(service.hasService) {
                holder.okIcon.visibility = View.VISIBLE
                holder.actionButton.visibility = View.GONE
            } else {
                holder.okIcon.visibility = View.GONE
                holder.actionButton.visibility = if (holder.actionButton.text.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }else{
            // Disable Order Btn
            holder.okIcon.visibility = View.GONE
            holder.actionButton.visibility = View.GONE
        }

        // Gives the image a 370:250 area based on the screen width minus the margin. For example,
        // a 1080 px screen with a 32 px margin gives (1080 - 32) * 250 / 370 = 708 px after
        // integer division.
        val imageMargin = resources.getDimensionPixelSize(R.dimen.quantum_two)
        holder.imageView.minimumHeight =
            (resources.displayMetrics.widthPixels - imageMargin) * 250 / 370

        com.bumptech.glide.Glide.with(holder.itemView.context).load(service.ImageUrl)
            .into(holder.imageView)

        // The tag bundle is assigned after listener.onItemClick has run, so during a tap the
        // listener sees the tag left by the previous tap, if there was one.
        holder.actionButton.setClickAction { _view ->
            listener.onItemClick(service, _view)
            _view.tag = bundleOf(
                "name" to "Button.ServicesCallMeBack",
                "cmbNote" to service.CmbNote
            )
        }

        holder.subTitleText.setClickAction { _view ->
                openUrl(_view.context, service.Link!!)
            _view.tag = bundleOf(
                "name" to "Button.ServicesFindMore",
                "cmbNote" to service.CmbNote
            )
        }
        // Built from the button and the resolved color on every bind, replacing any
        // CountDownButton the recycled holder had. startCountDown then uses this new instance when
        // the row is attached.
        holder.countDownButton = CountDownButton(holder.actionButton, buttonColor)
    }

    override fun getItemCount(): Int {
        return services.size
    }

    /**
     * Replaces the list without calling any notify method, so the rows change only when the caller
     * triggers a refresh.
     */
    fun setServices(services: List<Service>) {
        this.services = services
    }
}
