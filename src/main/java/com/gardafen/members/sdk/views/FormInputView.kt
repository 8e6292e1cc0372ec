package com.gardafen.members.sdk.views

import android.content.Context
import androidx.appcompat.widget.AppCompatEditText

/** The text entry inside a form field's container; TalkBack reads it through TextBoxAccessibility. */
open class FormInputView(context: Context) : AppCompatEditText(context)
