/*
 * Extends FormContainer with one call that finishes entry.
 */
package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A box whose entry the keyboard's action key completes.
 */
interface SubmittableContainer : FormContainer {
    fun submit()
}
