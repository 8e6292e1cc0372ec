/*
 * An item animator for the notices: adds and removes take 250 ms, moves take 150 ms.
 */
package notifications

import androidx.recyclerview.widget.DefaultItemAnimator

/** Notices fade in and out; moves and changes are quick. */
class NotificationAnimator : DefaultItemAnimator() {
    init {
        addDuration = 250
        removeDuration = 250
        moveDuration = 150
        // A zero duration makes content changes appear at once.
        changeDuration = 0
    }
}
