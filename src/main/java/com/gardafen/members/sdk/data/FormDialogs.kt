package com.gardafen.members.sdk.data

/**
 * Finds the dialogs that a screen defines ("dialogs"), by name.
 */
object FormDialogs {
    /** The screen's dialog of this name, null when it defines none. */
    @JvmStatic
    fun dialogByName(screen: FormScreen, name: String): FieldStatus? = screen.dialogs.firstOrNull { it.name == name }
}
