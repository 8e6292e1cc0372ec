/*
 * Compares two lists of notice rows for DiffUtil. Rows are the same item when their notification
 * items are equal, and unchanged only when both text and item are equal.
 */
package notifications

import androidx.recyclerview.widget.DiffUtil

class DiffCallback(private val old: List<NotificationRow>, private val new: List<NotificationRow>) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition].item == new[newPosition].item

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] == new[newPosition]
}
