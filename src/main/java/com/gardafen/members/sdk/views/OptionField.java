/*
 * Builds a vertical column with one button per option, in option order; the buttons and
 * matchesOption both end in pick. pick writes the option's value into controller.request.params
 * under field.name, then hands field.action to controller.handleAction.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;

import screens.ScreenController;

/**
 * A chat's quick answers: a button per option of the field. A tap, or typing an option's text,
 * picks it: the option's value goes into the screen's request under the field's name and the
 * field's action runs.
 */
public class OptionField extends LinearLayout {
	private final FormField field;
	private final ScreenController controller;

	public OptionField(Context context, FormField field, ScreenController controller) {
		super(context);
		this.field = field;
		this.controller = controller;
		setOrientation(VERTICAL);
		for (FieldOption option : field.options) {
			Button button = new Button(context);
			button.setText(option.text);
			// Keeps the option text as written instead of in capitals.
			button.setAllCaps(false);
			button.setOnClickListener(v -> pick(option));
			addView(button);
		}
	}

	/** Whether the typed text is one of the options (case and outer spaces aside); if so it is picked. */
	public boolean matchesOption(String text) {
		for (FieldOption option : field.options) {
			// The first match in option order wins, so of two options with the same text only the
			// first is picked.
			if (option.text.trim().equalsIgnoreCase(text.trim())) {
				pick(option);
				return true;
			}
		}
		return false;
	}

	public void setOptionPadding(int left, int top, int right, int bottom) {
		setPadding(left, top, right, bottom);
	}

	private void pick(FieldOption option) {
		// The value is stored before the action runs, so the action sees it; a later pick
		// overwrites the same key.
		controller.request.params.put(field.name, option.value);
		controller.handleAction(field.action, field);
	}
}
