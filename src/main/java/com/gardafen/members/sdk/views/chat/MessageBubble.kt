/*
 * Implementations decide what the type strings match; the interface only fixes the three calls.
 */
package com.gardafen.members.sdk.views.chat

/**
 * A message of a chat room that offers actions: some can be turned off by their type, all of them
 * once the message is done with, and all back on by a reset.
 */
interface MessageBubble {
    fun disableActions(vararg types: String)

    fun finish()

    fun reset()
}
