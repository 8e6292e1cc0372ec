/*
 * Extends FormContainer with a loading flag that can be set and read back.
 */
package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A box that can show that its value is being checked.
 */
interface ProgressContainer : FormContainer {
    fun setLoading(loading: Boolean)

    fun isLoading(): Boolean
}
