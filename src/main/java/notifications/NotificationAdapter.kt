/*
 * A RecyclerView adapter that shows each notice row as a styled TextView built in code.
 * submitItems only swaps the list, so the owner has to dispatch a matching DiffUtil result
 * afterwards; this keeps the positions bound here in step with the new list. A tap passes the
 * bound row to the dismiss listener.
 */
package notifications

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import strings.StringResolver

/**
 * The rows of the in-call notices; tapping a row dismisses it. The owner submits the rows and
 * dispatches the diff.
 */
class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.Holder>() {
    private var rows: List<NotificationRow> = emptyList()
    /**
     * Null until it is set; a tap before then does nothing.
     */
    private var dismissListener: ((NotificationRow) -> Unit)? = null
    private var stringResource: StringResolver? = null

    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setStringResource(resolver: StringResolver?) {
        stringResource = resolver
    }

    fun setDismissListener(listener: (NotificationRow) -> Unit) {
        dismissListener = listener
    }

    /**
     * The list as it was last submitted.
     */
    fun currentItems(): List<NotificationRow> = rows

    fun submitItems(items: List<NotificationRow>) {
        // No notify call is made here, so without a dispatched diff the view keeps showing the old
        // rows.
        rows = items
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Converts 12dp to pixels; for example, at density 2.0 this gives 24px on every side.
        val padding = (12 * parent.resources.displayMetrics.density).toInt()
        return Holder(TextView(parent.context).apply {
            // Rows fill the width and are as tall as their text.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding, padding, padding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(Color.WHITE)
            setBackgroundColor(0xcc181919.toInt())
            gravity = Gravity.CENTER
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        // The text is also used as the content description, so a screen reader speaks the notice.
        holder.textView.text = row.text
        holder.textView.contentDescription = row.text
        // The listener is read when the tap happens, so one set after binding still applies. The
        // captured row is passed, not the position.
        holder.textView.setOnClickListener { dismissListener?.invoke(row) }
    }
}
