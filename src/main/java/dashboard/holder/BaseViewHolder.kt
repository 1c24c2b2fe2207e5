package dashboard.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Contravariant in T, so a holder for a supertype can bind any subtype item.
 */
abstract class BaseViewHolder<in T>(view: View) : RecyclerView.ViewHolder(view) {

    // Fills the holder's views from the given item.
    abstract fun bind(item: T)
}
