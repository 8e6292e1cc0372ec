/*
 * Builds a row of three stacked labels: name, sub label, and a lower sub label that starts hidden
 * and is shown or hidden by each tap on the row. The row and every label get accessibility
 * delegates.
 */
package com.gardafen.members.sdk.views.rows

import accessibility.ExpandableRowAccessibilityDelegate
import accessibility.TextViewAccessibilityDelegate
import android.content.Context
import android.widget.TextView
import androidx.core.view.ViewCompat
import form.ViewIds
import messages.RowData

/**
 * A row with a name and a sub label; a tap shows or hides its details (the lower sub label) below
 * them. Field type "ExpandableRow": title, text and data "details".
 */
class ExpandableRow(context: Context, rowData: RowData) : TableRow(context) {
    var isExpanded = false
        private set
    private val details: TextView

    init {
        addLabel(rowData.nameLabel)
        addLabel(rowData.subLabel)
        // The details label starts GONE, which matches isExpanded being false, so the first tap
        // shows it.
        details = addLabel(rowData.subLabelLower)
        details.id = ViewIds.DETAILS_LABEL
        details.contentDescription = rowData.subLabelLower
        details.visibility = GONE
        setOnClickListener {
            // The flag is flipped first and the visibility is derived from it, so the two cannot
            // drift apart.
            isExpanded = !isExpanded
            details.visibility = if (isExpanded) VISIBLE else GONE
        }
        ViewCompat.setAccessibilityDelegate(this, ExpandableRowAccessibilityDelegate(this, rowData))
    }

    /**
     * Labels are appended in call order, and the row is vertical, so they stack name, sub label,
     * details from top to bottom.
     */
    private fun addLabel(text: String) = TextView(context).also {
        it.text = text
        addView(it)
        ViewCompat.setAccessibilityDelegate(it, TextViewAccessibilityDelegate(it, this))
    }
}
