/*
 * Describes an object that keeps two mutable lists of accessibility callbacks, one run when node
 * info is set up and one run when an event is set up, and supplies ListenerHelper to add to and
 * walk them. The helper reaches the lists only through the getters, so the list a getter returns
 * is the very list that gets added to and iterated. An implementer must return the same stored
 * list on every call, or registrations made through the helper are lost.
 */
package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

interface AccessibilityEventListeners {

    fun addInfoListener(
        listener: (view: View, info: AccessibilityNodeInfoCompat) -> Unit
    )

    fun addEventListener(
        listener: (view: View, event: AccessibilityEvent) -> Unit
    )

    fun getInfoListeners(): MutableList<(view: View, info: AccessibilityNodeInfoCompat) -> Unit>

    fun getEventListeners(): MutableList<(view: View, event: AccessibilityEvent) -> Unit>

    object ListenerHelper {
        fun dispatchEvent(
            delegate: AccessibilityEventListeners,
            view: View,
            event: AccessibilityEvent
        ) {
            val listeners = delegate.getEventListeners()
            // Listeners run in the order they were added, each receiving the same view and event.
            for (listener in listeners) listener(view, event)
        }

        fun dispatchInfo(
            delegate: AccessibilityEventListeners,
            view: View,
            info: AccessibilityNodeInfoCompat
        ) {
            val listeners = delegate.getInfoListeners()
            for (listener in listeners) listener(view, info)
        }

        fun addEventListener(
            delegate: AccessibilityEventListeners,
            listener: (view: View, event: AccessibilityEvent) -> Unit
        ) {
            delegate.getEventListeners().add(listener)
        }

        fun addInfoListener(
            delegate: AccessibilityEventListeners,
            listener: (view: View, info: AccessibilityNodeInfoCompat) -> Unit
        ) {
            delegate.getInfoListeners().add(listener)
        }
    }
}
