/*
 * Pairs a field with a display title: its trimmed title, else its name.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.data.FormField
import app.ui.AppUtils

data class FormErrorModel(
    val field: FormField,
    val title: String = AppUtils.trimToNull(field.title)?.takeIf { it.isNotEmpty() } ?: field.name
)
