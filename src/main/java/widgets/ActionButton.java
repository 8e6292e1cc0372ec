/*
 * Builds a horizontal row from a form field: an optional icon and a title, both drawn in the
 * field's resolved colour, with taps forwarded to the field's click listener. getBottomMargin
 * converts the field's bottom padding to pixels for the layout that holds the row.
 */
package widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FormField;

import app.ui.AppUtils;
import app.ui.ColorResolver;

/**
 * A tappable row of a field: its icon (field.image, tinted with field.color) and its title. A tap
 * runs the field's click listener.
 */
public class ActionButton extends LinearLayout {
	public TextView textView;
	public ImageView imageView;
	private final FormField field;

	public ActionButton(Context context, FormField field) {
		super(context);
		this.field = field;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int color = ColorResolver.resolveColor(context, field.color);
		int icon = AppUtils.getDrawableId(context, field.image);
		// An id of 0 means no drawable was found; then imageView stays null and the row holds only
		// the text.
		if (icon != 0) {
			imageView = new ImageView(context);
			imageView.setImageResource(icon);
			imageView.setColorFilter(color);
			addView(imageView);
		}
		textView = new TextView(context);
		textView.setText(field.title);
		textView.setTextColor(color);
		addView(textView);
		setOnClickListener(v -> {
			// With no listener, a tap does nothing.
			if (field.clickActionListener != null) {
				field.clickActionListener.onClick(field);
			}
		});
	}

	/** The space below the button: the field's bottom padding, in px. */
	public int getBottomMargin() {
		// Rounded to the nearest pixel: 8 dp at density 1.5 gives 12 px.
		return Math.round(field.padding.bottom * getResources().getDisplayMetrics().density);
	}
}
