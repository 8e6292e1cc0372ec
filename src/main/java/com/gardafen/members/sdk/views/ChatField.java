/*
 * One TextView label sits inside a LinearLayout whose gravity puts the bubble at the start or the
 * end. setField restyles the label and ends any placeholder state; setPlaceholder swaps in an
 * ellipsis and marks the bubble active; prepareForReveal fades it in before running the stored
 * callback. The static measures convert fixed dp values to pixels with the SDK's display density.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;

import app.ui.ColorResolver;

/**
 * A chat bubble: the message of its field (its title, else its text) on the field's colour, at the
 * right for TDFieldOptionRight (the user's own messages). A placeholder bubble waits for a reply
 * (it is active) until a field is set into it. Also the measures of a chat bubble row (its icon, the
 * space around it and its label), in px, which chat-styled rows line up with.
 */
public class ChatField extends LinearLayout {
	/** The field type of the user's own text, echoed in the chat. */
	public static final String TYPE_TEXT_OPTION = "chatTextOption";

	/** A bubble that came with an answer (not with the screen). */
	public boolean isNewField;
	private final TextView label;
	private FormField field;
	private boolean active;
	private Runnable completionCallback;

	public ChatField(Context context, FormField field) {
		super(context);
		label = new TextView(context);
		// 12dp sideways and 8dp vertically inset the text inside the rounded background that
		// setBubbleColor puts on the label.
		label.setPadding(getMarginLabel(), getIconMargin(), getMarginLabel(), getIconMargin());
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setPadding(getMarginH(), getIconMargin(), getMarginH(), 0);
		// Runs last, after the label exists, because setField writes into it.
		setField(field);
	}

	/** Shows the field's message in place of what the bubble showed (a placeholder is then done). */
	public void setField(FormField field) {
		this.field = field;
		active = false;
		// The title wins unless it is empty and text is non-null; an empty title with null text
		// shows the empty title.
		label.setText(field.title.isEmpty() && field.text != null ? field.text : field.title);
		label.setTextColor(ColorResolver.resolveColor(getContext(), field.textColor.isEmpty() ? "black" : field.textColor));
		setBubbleColor(field.color.isEmpty() ? "white" : field.color);
		// Gravity END places the wrapped label at the right edge in left-to-right layouts.
		setGravity(field.params.contains("TDFieldOptionRight") ? Gravity.END : Gravity.START);
	}

	public FormField getField() {
		return field;
	}

	public String getFieldTitle() {
		return field.title;
	}

	/** The bubble waits for a reply: it shows an ellipsis in the given colour. */
	public void setPlaceholder(String color) {
		active = true;
		label.setText("\u2026");
		label.setTextColor(ColorResolver.resolveColor(getContext(), color));
	}

	/** Whether the bubble still waits for its reply. */
	public boolean isActive() {
		return active;
	}

	/** What runs once the bubble has faded in (null: nothing). */
	public void setCompletionCallback(Runnable callback) {
		completionCallback = callback;
	}

	/** The bubble fades in over 300 ms, then its completion callback runs. */
	public void prepareForReveal() {
		// Starting from alpha 0 keeps the bubble invisible until the fade runs. withEndAction runs
		// only if the fade ends normally, so a cancelled fade skips the callback.
		setAlpha(0f);
		animate().alpha(1f).setDuration(300L).withEndAction(() -> {
			if (completionCallback != null) {
				completionCallback.run();
			}
		});
	}

	private void setBubbleColor(String color) {
		GradientDrawable bubble = new GradientDrawable();
		bubble.setCornerRadius(getMarginLabel());
		bubble.setColor(ColorResolver.resolveColor(getContext(), color));
		label.setBackground(bubble);
	}

	/** The space below a bubble (ItemViews): as much as above its label. */
	public int getBottomMargin() {
		return getIconMargin();
	}

	public static int getIconSize() {
		// Example: at density 2.0 the icon is 64 px, and at 1.5 it is 48 px.
		return Math.round(32 * GardafenSdk.displayDensity);
	}

	public static int getIconMargin() {
		return Math.round(8 * GardafenSdk.displayDensity);
	}

	public static int getMarginLabel() {
		return Math.round(12 * GardafenSdk.displayDensity);
	}

	public static int getMarginH() {
		return Math.round(16 * GardafenSdk.displayDensity);
	}
}
