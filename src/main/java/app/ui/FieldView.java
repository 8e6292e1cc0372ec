package app.ui;

/**
 * A view that shows one field of a screen and holds its value.
 */
public interface FieldView {
	Object getFieldValue();
}
