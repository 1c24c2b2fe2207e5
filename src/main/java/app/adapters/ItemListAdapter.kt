package app.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Abstract adapter for a simple list of items with a listener.
 *
 * @param T item model type
 * @param VH view item holder
 * @property items items
 * @property listener interaction listener
 */
abstract class ItemListAdapter<T: Any, VH: RecyclerView.ViewHolder>(@JvmField protected var items: List<T>, val listener: ItemListAdapter.Listener<T>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener<T> {
        fun onItemClick(item: T, view: View)

        fun onAddClick(view: View)
    }

    fun clear() {
        items = ArrayList<T>()
        notifyDataSetChanged()
    }

    fun getItems(): List<T> {
        return items
    }

    open fun replaceItems(list: List<T>) {
        // Copies the list, so later changes to the caller's list don't change what is shown.
        this.items = ArrayList<T>(list)
        notifyDataSetChanged()
    }

    /**
     * Keeps the caller's list as is and, unlike replaceItems, doesn't notify; the caller must do
     * so.
     */
    fun assignItems(items: List<T>) {
        this.items = items
    }

}
