/*
 * Wraps an optional accessibility delegate and forwards each callback to it, or to the framework
 * default when none is given. Callers can also attach event and node-info listeners on top. The
 * two initialize callbacks forward first and then notify this wrapper's own listeners. The
 * companion lets code fetch a ButtonDelegate back from a view whose delegate is this wrapper.
 */
package app.accessibility

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat

/**
 * Forwards each call to the wrapped delegate when there is one, otherwise to the default
 * implementation, and notifies the registered listeners.
 */
class ChainedAccessibilityDelegate(
    private val delegate: AccessibilityDelegateCompat?,
    eventListener: ((view: View, event: AccessibilityEvent) -> Unit)?,
    infoListener: ((view: View, info: AccessibilityNodeInfoCompat) -> Unit)?,
) : AccessibilityDelegateCompat(),
    AccessibilityEventListeners {
    /**
     * Each "delegate?.call ?: super" pattern reaches super only when the wrapped delegate is null,
     * because the forwarded calls here return a non-null Boolean or Unit.
     */
    override fun dispatchPopulateAccessibilityEvent(
        host: View,
        event: AccessibilityEvent,
    ): Boolean = delegate?.dispatchPopulateAccessibilityEvent(host, event)
        ?: super.dispatchPopulateAccessibilityEvent(host, event)

    /**
     * Unlike the other methods, this one also falls back to super when the wrapped delegate exists
     * but returns no provider.
     */
    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? {
        return delegate?.getAccessibilityNodeProvider(host)
            ?: super.getAccessibilityNodeProvider(host)
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        delegate?.onInitializeAccessibilityEvent(host, event)
            ?: super.onInitializeAccessibilityEvent(host, event)

        dispatchEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat,
    ) {
        delegate?.onInitializeAccessibilityNodeInfo(host, info)
            ?: super.onInitializeAccessibilityNodeInfo(host, info)

        // If the wrapped delegate is a BaseAccessibilityDelegate, its own listeners have already
        // run inside the forwarded call, and these run after them.
        dispatchInfoListeners(host, info)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        delegate?.onPopulateAccessibilityEvent(host, event)
            ?: super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(
        host: ViewGroup,
        child: View,
        event: AccessibilityEvent,
    ): Boolean {
        return delegate?.onRequestSendAccessibilityEvent(host, child, event)
            ?: super.onRequestSendAccessibilityEvent(host, child, event)
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        return delegate?.performAccessibilityAction(host, action, args)
            ?: super.performAccessibilityAction(host, action, args)
    }

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        delegate?.sendAccessibilityEvent(host, eventType)
            ?: super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        delegate?.sendAccessibilityEventUnchecked(host, event)
            ?: super.sendAccessibilityEventUnchecked(host, event)
    }

    override fun addInfoListener(listener: (view: View, info: AccessibilityNodeInfoCompat) -> Unit) {
        AccessibilityEventListeners.ListenerHelper.addInfoListener(this, listener)
    }

    override fun addEventListener(listener: (view: View, event: AccessibilityEvent) -> Unit) {
        AccessibilityEventListeners.ListenerHelper.addEventListener(this, listener)
    }

    fun dispatchEventListeners(view: View, event: AccessibilityEvent) {
        AccessibilityEventListeners.ListenerHelper.dispatchEvent(this, view, event)
    }

    fun dispatchInfoListeners(view: View, info: AccessibilityNodeInfoCompat) {
        AccessibilityEventListeners.ListenerHelper.dispatchInfo(this, view, info)
    }

    /**
     * Event listeners are notified only from onInitializeAccessibilityEvent, and info listeners only from
     * onInitializeAccessibilityNodeInfo.
     */
    private val eventListeners: MutableList<(view: View, event: AccessibilityEvent) -> Unit> =
        mutableListOf()
    private val infoListeners: MutableList<(view: View, info: AccessibilityNodeInfoCompat) -> Unit> = mutableListOf()

    /**
     * These getters return the same stored lists on every call, as ListenerHelper requires.
     */
    override fun getInfoListeners(): MutableList<(view: View, info: AccessibilityNodeInfoCompat) -> Unit> = infoListeners
    override fun getEventListeners(): MutableList<(view: View, event: AccessibilityEvent) -> Unit> =
        eventListeners

    /**
     * This block must stay below the list declarations. Properties and init blocks run in textual
     * order, so moving it up would add to lists not yet created.
     */
    init {
        eventListener?.let { addEventListener(it) }
        infoListener?.let { addInfoListener(it) }
    }

    companion object {
        @JvmStatic
        fun findButtonDelegate(view: View): ButtonDelegate? =
            findDelegate(view)

        /**
         * Finds a ButtonDelegate only when it is wrapped in this class. One installed directly, as
         * ButtonDelegate.create does, gives null.
         */
        private fun findDelegate(view: View): ButtonDelegate? {
            val delegate = ViewCompat.getAccessibilityDelegate(view)
            // The smart cast on delegate.delegate works because it is a private val of this class.
            return if (delegate is ChainedAccessibilityDelegate) {
                if (delegate.delegate is ButtonDelegate) {
                    delegate.delegate
                } else {
                    null
                }
            } else {
                null
            }
        }
    }
}
