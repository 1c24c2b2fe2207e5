package app.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Abstract [ItemListAdapter] with header in its first position.
 *
 * @param T item model type
 * @param VH view item holder
 * @param FH view header holder
 * @param items items
 * @param listener interaction listener
 */
abstract class HeaderAdapter<T: Any, VH: RecyclerView.ViewHolder, FH: RecyclerView.ViewHolder>(items: List<T>, listener: ItemListAdapter.Listener<T>): ItemListAdapter<T, VH>(items, listener) {

    companion object {
        private const val ITEM_TYPE_DEFAULT = 0
        private const val ITEM_TYPE_HEADER = 1
    }

    /**
     * One extra row for the header; an empty list still gives a count of 1, the header alone.
     */
    final override fun getItemCount() = getItems().size + 1

    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            bindHeader(holder as FH, position)
        } else {
            // Shift by one past the header so the index fits getItems(): adapter position 3 binds
            // item 2.
            bindItem(holder as VH, position - 1)
        }
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when(viewType) {
        ITEM_TYPE_HEADER -> createHeader(parent, viewType)
        else -> createItem(parent, viewType)
    }

    abstract fun createItem(parent: ViewGroup, viewType: Int): VH

    abstract fun createHeader(parent: ViewGroup, viewType: Int): FH

    abstract fun bindItem(holder: VH, position: Int)

    abstract fun bindHeader(holder: FH, position: Int)

    /**
     * Must agree with onBindViewHolder: only position 0 is the header.
     */
    final override fun getItemViewType(position: Int) = when (position) {
        0 -> ITEM_TYPE_HEADER
        else -> ITEM_TYPE_DEFAULT
    }
}
