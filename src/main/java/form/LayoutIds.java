/*
 * Names layout resource ids for code that inflates views; each is an id passed to an inflater, not
 * a view.
 */
package form;

/**
 * The layout resources.
 */
public final class LayoutIds {
	public static final int dropDownItem = R.layout.drop_down_item;
	public static final int PHARMACY_RESULT_ITEM = R.layout.pharmacy_result_item;
	public static final int reportDialog = R.layout.report_dialog;
	public static final int carouselPage = R.layout.carousel_page;
	public static final int fieldRow = R.layout.field_row;
	public static final int attachmentDialog = R.layout.attachment_dialog;
	public static final int view_error_models = R.layout.view_error_models;
	/** The call UI. */
	public static final int thumbnail_container = R.layout.thumbnail_container;
	/**
	 * mainPreview, bottomWarning and controlButtons continue the call UI group begun by
	 * thumbnail_container.
	 */
	public static final int mainPreview = R.layout.main_preview;
	public static final int bottomWarning = R.layout.bottom_warning;
	public static final int controlButtons = R.layout.control_buttons;

	private LayoutIds() {
	}
}
