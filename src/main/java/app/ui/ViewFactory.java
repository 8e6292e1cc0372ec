/*
 * Builds a radio button for a dialog in code, with a generated id, full-width layout, padding and
 * the regular font.
 */
package app.ui;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardafen.members.sdk.data.FontHelper;

import units.DensityUtils;

/**
 * Builds the plain views that dialogs fill in code.
 */
public final class ViewFactory {
	private ViewFactory() {
	}

	/** An option of a dialog's radio group: full width, in the app's regular font, with room to tap. */
	public static RadioButton createRadioButton(Context context) {
		RadioButton button = new RadioButton(context);
		// RadioGroup tracks the checked button by its id, so each button gets a fresh one.
		button.setId(android.view.View.generateViewId());
		button.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
		// 12 dp in pixels for this device, the same on all four sides.
		int padding = DensityUtils.dpToPx(12);
		button.setPadding(padding, padding, padding, padding);
		FontHelper.setFont(button, FontProvider.regular());
		return button;
	}
}
