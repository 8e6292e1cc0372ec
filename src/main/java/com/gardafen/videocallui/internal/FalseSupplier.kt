package com.gardafen.videocallui.internal

/** Function that always returns `false`. */
internal object FalseSupplier : () -> Boolean {
    /**
     * Holds no state, so this one shared instance can stand in for any () -> Boolean.
     */
    override fun invoke() = false
}
