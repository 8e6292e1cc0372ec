/*
 * Shows a bordered, rounded error summary card for a form, with a title, an optional subtitle and
 * a list of error titles. Each title is a link that passes its field's view to the registered
 * OnErrorFieldClickListener. setErrorModels stores the list and rebuilds the linked text.
 * removeErrorModel edits that same stored list in place, rebuilds the text and hides the card once
 * the list is empty. While GardafenSdk.isVoiceAssistantEnabled() is true, link taps do nothing,
 * and the same field navigation is offered through context-menu items built from the stored list.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.ContextMenu
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.GardafenSdk
import units.dpToPx
import units.dpToPxFloat
import form.DrawableRes
import form.LayoutIds
import form.StringResIds
import form.ViewIds
import app.typography.DefaultTextStyles
import app.typography.HeadlineTextStyles
import app.ui.TextViewUtils
import app.util.StringResources
import app.util.StyleApplier

class ErrorModelsView(context: Context) : ConstraintLayout(context) {

    /**
     * Holds the very list passed to setErrorModels, not a copy, so removeErrorModel changes the
     * caller's list as well; null means no errors are shown.
     */
    private var errorModels: MutableList<FormErrorModel>? = null

    private var errorFieldClickListener: OnErrorFieldClickListener? = null

    private val titleView: TextView
    private val subtitleView: TextView
    private val errorModelsView: TextView

    init {
        inflate(context, LayoutIds.view_error_models, this)

        val borderView = findViewById<View>(ViewIds.view_border)
        val alertIconView = findViewById<ImageView>(ViewIds.img_alert)

        titleView = findViewById(ViewIds.txt_title)
        subtitleView = findViewById(ViewIds.txt_subtitle)
        errorModelsView = findViewById(ViewIds.txt_error_models)

        borderView.setBackgroundColor(-0xb2d3)
        alertIconView.setImageResource(DrawableRes.ic_alert)
        alertIconView.setColorFilter(-0xb2d3)

        StyleApplier.applyTextStyle(titleView, HeadlineTextStyles.titleRegular)
        titleView.setTextColor(-0xe7e6e7)

        val bodyStyle = DefaultTextStyles.bodyRegular
        StyleApplier.applyTextStyle(subtitleView, bodyStyle)
        subtitleView.setTextColor(-0xa9a8a9)

        StyleApplier.applyTextStyle(errorModelsView, bodyStyle)
        // Without this movement method the spans set in setErrorModels would not receive taps.
        errorModelsView.movementMethod = LinkMovementMethod.getInstance()

        background = createBackground()

        // Clipping to the rounded outline keeps child views inside the corners drawn by the
        // background.
        clipToOutline = true

        outlineProvider = createOutlineProvider()

        setPadding(0, 0, 0, dpToPx(12))
    }

    private fun createBackground(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(dpToPx(2), -0xb2d3)
            cornerRadius = dpToPxFloat(8F)
        }
    }

    /**
     * Removes every model whose field name equals name, then rebuilds the text. With a null list
     * nothing is removed and the text is cleared. The card is hidden only if it is visible and the
     * list has become empty.
     */
    fun removeErrorModel(name: String) {
        errorModels?.removeIf { it.field.name == name }

        setErrorModels(errorModels)

        if (visibility == View.VISIBLE && errorModels?.isEmpty() == true) {
            visibility = View.GONE
        }
    }

    /**
     * Only under the voice assistant, adds one item per error that forwards that error's field
     * view to the listener. It also adds a Close item when at least one error exists. Otherwise it
     * just defers to the superclass.
     */
    override fun onCreateContextMenu(menu: ContextMenu) {
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            errorModels?.forEach { errorItem ->
                menu.add(errorItem.title).setOnMenuItemClickListener {
                    errorFieldClickListener?.onClick(errorItem.field.view)
                    true
                }
            }
            errorModels?.takeIf { it.isNotEmpty() }?.let {
                menu.add(StringResources.resolve("Close")).setOnMenuItemClickListener {
                    menu.close()
                    true
                }
            }
        }

        super.onCreateContextMenu(menu)
    }

    /**
     * Stores models and rebuilds the linked text. A null or empty list hides the list view and
     * turns off long-click, the gesture that opens the context menu built in onCreateContextMenu.
     */
    fun setErrorModels(models: MutableList<FormErrorModel>?) {
        errorModels = models

        val spannableStringBuilder = SpannableStringBuilder()

        // Each error title becomes a link to its form field, one title per line
        models?.forEachIndexed { index, errorItem ->
            val title = errorItem.title

            val fieldView = errorItem.field.view

            // Taps are ignored while the voice assistant is on; in that mode fields are reached
            // through the context menu instead.
            val clickableSpan = object : LinkSpan() {
                override fun onClick(widget: View) {
                    if (!GardafenSdk.isVoiceAssistantEnabled()) {
                        errorFieldClickListener?.onClick(fieldView)
                    }
                }
            }

            spannableStringBuilder.append(title)

            // The newline goes between titles, never after the last one, so postfixLength is 1 for
            // every title except the final one.
            var postfixLength = 0

            if (index < models.size - 1) {
                postfixLength++

                spannableStringBuilder.append("\n")
            }

            // The span covers only the title, not its newline. For titles "Name" and "Email", the
            // builder holds "Name\n" (length 5) after the first, so that span runs from 5-4-1=0 to
            // 4. The last title ends at 10 with no newline and spans 5 to 10.
            spannableStringBuilder.setSpan(clickableSpan, spannableStringBuilder.length - title.length - postfixLength, spannableStringBuilder.length - postfixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        errorModelsView.text = spannableStringBuilder

        TextViewUtils.setAccessibleText(errorModelsView, description = context.resources.getString(StringResIds.error_models_description))

        val isEmpty = models == null || models.isEmpty()

        errorModelsView.visibility = if (isEmpty) View.GONE else View.VISIBLE

        isLongClickable = !isEmpty
    }

    /**
     * A null or empty subtitle is hidden with GONE, so it takes no space in the layout.
     */
    fun setSubtitle(subtitle: String?) {
        subtitleView.let {
            it.text = subtitle
            it.visibility = if (subtitle == null || subtitle.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun createOutlineProvider(): RoundedOutlineProvider = RoundedOutlineProvider()

    fun setOnErrorFieldClickListener(onErrorItemClickListener: OnErrorFieldClickListener) {
        this.errorFieldClickListener = onErrorItemClickListener
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    /**
     * Uses the same 8 dp radius as the background, so the clipping matches the drawn border.
     */
    private class RoundedOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, dpToPxFloat(8F))
        }
    }

    /**
     * Receives the view of the field whose error was chosen, either from a link tap or from a
     * context-menu item.
     */
    interface OnErrorFieldClickListener {
        fun onClick(field: View)
    }
}
