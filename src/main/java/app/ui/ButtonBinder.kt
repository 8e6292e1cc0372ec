/*
 * Inserts debug views into a screen's container at an index the caller chooses: a text label, a
 * button that opens the server switch screen, and a button that reloads the screen definitions.
 */
package app.ui

import android.widget.Button
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.views.TDTextView
import debug.DebugInfo
import screens.ScreenController

/**
 * The debug views a screen adds to the top of its fields in a debug build.
 */
object ButtonBinder {
    /** The debug label (server, version) at index. */
    @JvmStatic
    fun addDebugLabel(screen: ScreenController, index: Int) {
        // The index goes straight to addView, so it must lie between 0 and the container's current
        // child count, and each call adds one more label.
        screen.container.addView(TDTextView(screen.activity, null).apply { text = DebugInfo.label }, index)
    }

    /** A button that opens the served server switch screen. */
    @JvmStatic
    fun addDebugAction(screen: ScreenController, index: Int) {
        screen.container.addView(Button(screen.activity).apply {
            text = GardafenSdk.baseHelper.getLocalizedString("Switch server")
            // The screen is opened by its name, "ServerSwitch", through the screen's own
            // navigator.
            setOnClickListener { screen.navigator.openScreen(true, false, "ServerSwitch") }
        }, index)
    }

    /** A button that loads the screen definitions again. */
    @JvmStatic
    fun addDebugShortcut(screen: ScreenController, index: Int) {
        screen.container.addView(Button(screen.activity).apply {
            // The localized text is looked up once, when the button is built, and is not looked up
            // again later.
            text = GardafenSdk.baseHelper.getLocalizedString("Reload screens")
            setOnClickListener { screen.activity.refreshScreens() }
        }, index)
    }
}
