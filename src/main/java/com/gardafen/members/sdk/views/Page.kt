package com.gardafen.members.sdk.views

/**
 * One page of a text carousel: its text, its author ("" for none) and their colour.
 */
class Page(val text: CharSequence, val author: String, val color: Int)
