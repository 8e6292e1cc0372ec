package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.widget.LinearLayout

/**
 * The header of a calendar selection: a row of labels that take touches like a form row.
 */
open class SelectionHeader(context: Context) : LinearLayout(context)
