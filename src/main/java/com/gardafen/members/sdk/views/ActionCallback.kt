/*
 * Declares a callback with one method, onEvent, that takes no arguments.
 */
package com.gardafen.members.sdk.views

interface ActionCallback {
    fun onEvent()
}
