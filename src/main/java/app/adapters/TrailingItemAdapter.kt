/*
 * Base adapter that adds one footer after the items. Subclasses create and bind plain item and
 * footer holders. This class routes each position and view type to the right pair. The footer sits
 * at index getItems().size, so it is the last row.
 */
package app.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Abstract [ItemListAdapter] with trailing item.
 *
 * @param T item model type
 * @param VH view item holder
 * @param FH view footer item holder
 * @param items items
 * @param listener interaction listener
 */
abstract class TrailingItemAdapter<T: Any, VH: RecyclerView.ViewHolder, FH: RecyclerView.ViewHolder>(items: List<T>, listener: ItemListAdapter.Listener<T>): ItemListAdapter<T, VH>(items, listener) {

    companion object {
        private const val ITEM_TYPE_DEFAULT = 0
        private const val ITEM_TYPE_FOOTER = 1
    }

    abstract fun createFooter(parent: ViewGroup, viewType: Int): FH

    abstract fun createItem(parent: ViewGroup, viewType: Int): VH

    abstract fun bindFooter(holder: FH, position: Int)

    abstract fun bindItem(holder: VH, position: Int)

    /**
     * The extra row is the footer. An empty list still shows one row: the footer at position 0.
     */
    final override fun getItemCount() = getItems().size + 1

    /**
     * With 3 items, positions 0–2 are items and position 3 is the footer.
     */
    final override fun getItemViewType(position: Int) = when (position) {
        getItems().size -> ITEM_TYPE_FOOTER
        else -> ITEM_TYPE_DEFAULT
    }

    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == getItems().size) {
            bindFooter(holder as FH, position)
        } else {
            // Unlike HeaderAdapter, item positions need no shift because the footer comes last.
            bindItem(holder as VH, position)
        }
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when(viewType) {
        ITEM_TYPE_FOOTER -> createFooter(parent, viewType)
        else -> createItem(parent, viewType)
    }

}
