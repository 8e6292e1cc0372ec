/*
 * Serves as the base accessibility delegate: it keeps its own listener lists and notifies them
 * after the default platform handling. Both initialize callbacks call super first and then
 * dispatch, so listeners see the event or node as the framework filled it. The dispatch methods
 * are open, so subclasses can add steps that run after the listeners.
 */
package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

open class BaseAccessibilityDelegate : AccessibilityDelegateCompat(), AccessibilityEventListeners {
    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(host, event)
        dispatchEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(
        host: View, info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        dispatchInfoListeners(host, info)
    }

    /**
     * An override should call super to keep listeners notified. ButtonDelegate and
     * AnnouncementDelegate both do this and then set the class name.
     */
    open fun dispatchInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        AccessibilityEventListeners.ListenerHelper.dispatchInfo(this, host, info)
    }

    open fun dispatchEventListeners(host: View, event: AccessibilityEvent) {
        AccessibilityEventListeners.ListenerHelper.dispatchEvent(this, host, event)
    }

    /**
     * These are the backing lists returned by the getters, and ListenerHelper adds to them in
     * place.
     */
    private val eventListeners: MutableList<(view: View, event: AccessibilityEvent) -> Unit> =
        mutableListOf()
    private val infoListeners: MutableList<(view: View, info: AccessibilityNodeInfoCompat) -> Unit> =
        mutableListOf()

    override fun getEventListeners(): MutableList<(view: View, event: AccessibilityEvent) -> Unit> =
        eventListeners

    override fun getInfoListeners(): MutableList<(view: View, info: AccessibilityNodeInfoCompat) -> Unit> =
        infoListeners


    override fun addEventListener(listener: (view: View, event: AccessibilityEvent) -> Unit) {
        AccessibilityEventListeners.ListenerHelper.addEventListener(this, listener)
    }

    override fun addInfoListener(listener: (view: View, info: AccessibilityNodeInfoCompat) -> Unit) {
        AccessibilityEventListeners.ListenerHelper.addInfoListener(this, listener)
    }

}
