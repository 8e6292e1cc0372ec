/*
 * A tappable text that stores its chosen moment as one string in value, mirrored into field.text
 * and the shown text by setFieldValue. showPicker reads that string back through FORMAT to seed a
 * date dialog. Its callback opens a time dialog, whose callback writes the combined moment through
 * setFieldValue. create builds the view and hands it to FieldRenderer.attach.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FormField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.typography.FieldRenderer;
import app.ui.FieldView;
import screens.ScreenController;

/**
 * A date and time field (type formDateTimePicker): a tap tells the screen (onFieldClicked) and opens
 * a calendar, then a clock; the time chosen ("yyyy-MM-dd HH:mm") is its text and its value.
 */
@SuppressLint("ViewConstructor")
public class DateTimePickerView extends TextView implements FieldView {
	public static final String TYPE = "formDateTimePicker";
	/**
	 * HH is 24-hour, matching the clock dialog's 24-hour mode; seconds are dropped.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	private final FormField field;
	private String value;

	public DateTimePickerView(Context context, FormField field, ScreenController controller) {
		super(context);
		this.field = field;
		field.view = this;
		setHint(field.placeholder);
		// A null text becomes "", which setFieldValue turns into null, so value is null while
		// nothing is chosen.
		setFieldValue(field.text == null ? "" : field.text);
		setOnClickListener(v -> {
			// The screen hears of the tap before any dialog opens.
			controller.onFieldClicked(field);
			showPicker();
		});
	}

	/** Opens the calendar on the time chosen (else now), then the clock; the time set is chosen. */
	public void showPicker() {
		Calendar time = Calendar.getInstance();
		try {
			if (value != null) {
				time.setTime(FORMAT.parse(value));
			}
		} catch (ParseException e) {
			// A string that does not parse is logged, and the dialogs open on now instead.
			app.ui.TdLog.logError(this, "not a time: " + value);
		}
		// Calendar months start at 0, as the dialog's do, so month passes straight through;
		// leaving the date dialog without a day never opens the clock, and nothing changes.
		new DatePickerDialog(getContext(), (dateView, year, month, day) -> new TimePickerDialog(getContext(), (timeView, hour, minute) -> {
			// Seconds keep the value from now, but FORMAT drops them.
			time.set(year, month, day, hour, minute);
			setFieldValue(FORMAT.format(time.getTime()));
		}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show(),
				time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** Whether a time is chosen. */
	public boolean hasSelection() {
		return value != null;
	}

	@Override
	public FormField getField() {
		return field;
	}

	/** The time chosen, null while there is none. */
	@Override
	public Object getFieldValue() {
		return value;
	}

	@Override
	public void setFieldValue(Object time) {
		// An empty string clears the choice: value and field.text both become null.
		value = time.toString().isEmpty() ? null : time.toString();
		field.text = value;
		setText(value);
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	public static boolean create(Context context, ViewGroup root, FormField field, int index, ScreenController controller) {
		// Returns whatever attach returns.
		return FieldRenderer.attach(context, root, index, new DateTimePickerView(context, field, controller), field);
	}
}
