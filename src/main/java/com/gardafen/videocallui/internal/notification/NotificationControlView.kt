/*
 * Shows timed notifications in a vertical list that drops them once their duration passes. Adding
 * an item, dismissing a row or setting the string resolver all run update. Update first removes
 * expired visible items and reposts a single refresh for the next expiry, then rebuilds the rows
 * and diffs them against the adapter's current rows. Items whose message resolves to null, as when
 * no resolver is set, stay in the list but get no row.
 */
package com.gardafen.videocallui.internal.notification

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import notifications.DiffCallback
import notifications.NotificationAdapter
import notifications.NotificationAnimator
import notifications.NotificationItem
import notifications.NotificationRow
import notifications.NotificationType
import strings.StringResolver

/**
 * Notification list that handles its own expiry. Each notification is timestamped on arrival;
 * expired entries are removed and a refresh runnable is posted for the next expiry.
 *
 * Rows are only shown once [stringResource] is set and resolves their text.
 */
class NotificationControlView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    var stringResource: StringResolver? = null
        set(value) {
            field = value
            adapter.setStringResource(value)
            update()
        }

    private val items = mutableListOf<NotificationItem>()
    private val adapter = NotificationAdapter()

    private val refreshRunnable = Runnable { update() }

    init {
        layoutManager = LinearLayoutManager(context)
        itemAnimator = NotificationAnimator()
        setAdapter(adapter)

        adapter.setDismissListener { row ->
            items.remove(row.item)
            update()
        }
    }

    private fun update() {
        scheduleNextRefresh()
        dispatchDiff()
    }

    private fun scheduleNextRefresh() {
        val currentTime = System.currentTimeMillis()
        // Only items whose type is visible expire here; all others stay until they are dismissed.
        items.removeAll { it.type.isVisible && currentTime - it.timestamp >= it.type.durationMillis }
        // Removing the callback first leaves at most one refresh pending.
        removeCallbacks(refreshRunnable)
        val soonEnd =
            items.filter { it.type.isVisible }.minOfOrNull { it.timestamp + it.type.durationMillis }
        if (soonEnd != null) {
            val delay = max(0L, soonEnd - currentTime)
            postDelayed(refreshRunnable, delay)
        }
    }

    private fun dispatchDiff() {
        // The snapshot is taken before submitItems, so the diff has the previous rows to compare
        // against.
        val old = adapter.currentItems().toList()
        val new = items.mapNotNull { it.buildRow() }
        adapter.submitItems(new)
        DiffUtil.calculateDiff(DiffCallback(old, new)).dispatchUpdatesTo(adapter)
    }

    private fun NotificationType.resolveMessage(): String? =
        when (this) {
            NotificationType.USER_MUTED -> stringResource?.resolve("Someone in the call muted your microphone")
        }

    fun addNotification(type: NotificationType) {
        items.add(NotificationItem(type, System.currentTimeMillis()))
        // The announced text is null when no resolver is set.
        announceForAccessibility(type.resolveMessage())
        update()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the pending refresh so no update runs on a detached view.
        removeCallbacks(refreshRunnable)
    }

    private fun NotificationItem.buildRow(): NotificationRow? {
        return NotificationRow(
            text = type.resolveMessage() ?: return null,
            item = this,
        )
    }
}
