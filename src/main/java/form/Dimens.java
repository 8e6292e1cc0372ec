/*
 * Names dimension resource ids for layout code; every field is an id to resolve through the
 * resources, not a size in pixels. Several resources are reachable under more than one name, in
 * camel case, upper case or snake case, and those names can be used interchangeably.
 */
package form;

/**
 * The dimension resources.
 */
public final class Dimens {
	public static final int defaultSize = R.dimen.default_size;
	public static final int imageMargin = R.dimen.image_margin;
	public static final int sideMargin = R.dimen.side_margin;
	public static final int bottomMargin = R.dimen.bottom_margin;
	/**
	 * SIDE_MARGIN and BOTTOM_MARGIN repeat sideMargin and bottomMargin above: the same resources
	 * under upper-case names.
	 */
	public static final int SIDE_MARGIN = R.dimen.side_margin;
	public static final int BOTTOM_MARGIN = R.dimen.bottom_margin;
	public static final int menuButtonHeight = R.dimen.menu_button_height;
	public static final int menuButtonSideMargin = R.dimen.menu_button_side_margin;
	/**
	 * dividerHeight, DIVIDER_HEIGHT and divider_height all name the same resource, so changing
	 * that dimension changes all three.
	 */
	public static final int dividerHeight = R.dimen.divider_height;
	public static final int topMargin = R.dimen.top_margin;
	public static final int defaultBorderWidth = R.dimen.default_border_width;
	public static final int defaultCornerRadius = R.dimen.default_corner_radius;
	public static final int activeIndicatorWidth = R.dimen.active_indicator_width;
	public static final int newMessageIndicatorSize = R.dimen.new_message_indicator_size;
	public static final int newMessageIndicatorRightMargin = R.dimen.new_message_indicator_right_margin;
	/**
	 * pageDotSize and pageDotSpacing pair with the pageDotColor colour in Colors.
	 */
	public static final int pageDotSize = R.dimen.page_dot_size;
	public static final int pageDotSpacing = R.dimen.page_dot_spacing;
	public static final int segmentBottomMargin = R.dimen.segment_bottom_margin;
	public static final int segmentHeight = R.dimen.segment_height;
	public static final int smallSpacing = R.dimen.small_spacing;
	public static final int TDGenericHorizontalMargin = R.dimen.generic_horizontal_margin;
	public static final int fieldHorizontalMargin = R.dimen.field_horizontal_margin;
	public static final int fieldVerticalMargin = R.dimen.field_vertical_margin;
	/**
	 * field_margin is its own resource, separate from the horizontal and vertical field margins
	 * above.
	 */
	public static final int field_margin = R.dimen.field_margin;
	public static final int cellIconSize = R.dimen.cell_icon_size;
	public static final int familyHistoryFieldMargin = R.dimen.family_history_field_margin;
	public static final int chatInputVerticalPadding = R.dimen.chat_input_vertical_padding;

	/**
	 * Upper-case and camel-case names mix from here on with no grouping rule, so look a name up
	 * here rather than guessing its resource.
	 */
	public static final int ADD_BUTTON_MARGIN = R.dimen.add_button_margin;
	public static final int DEFAULT_SPACING = R.dimen.default_spacing;
	public static final int DIVIDER_HEIGHT = R.dimen.divider_height;
	public static final int ERROR_ICON_CONTAINER_WIDTH = R.dimen.error_icon_container_width;
	public static final int FIELD_SPACING = R.dimen.field_spacing;
	public static final int RELATIONSHIP_MARGIN_START = R.dimen.relationship_margin_start;
	/**
	 * TDGenericLeftMargin and TDGenericTopMargin sit beside TDGenericHorizontalMargin above; the
	 * three name separate resources.
	 */
	public static final int TDGenericLeftMargin = R.dimen.generic_left_margin;
	public static final int TDGenericTopMargin = R.dimen.generic_top_margin;
	public static final int avatarEndMargin = R.dimen.avatar_end_margin;
	public static final int avatarHorizontalMargin = R.dimen.avatar_horizontal_margin;
	public static final int avatarSize = R.dimen.avatar_size;
	public static final int avatarTopMargin = R.dimen.avatar_top_margin;
	public static final int baselineImageOffset = R.dimen.baseline_image_offset;
	public static final int bulletSize = R.dimen.bullet_size;
	public static final int circleSize = R.dimen.circle_size;
	/**
	 * BOTTOM_PADDING is a padding resource, distinct from the bottom margin.
	 */
	public static final int BOTTOM_PADDING = R.dimen.bottom_padding;
	public static final int lineMargin = R.dimen.line_margin;
	public static final int cell_height = R.dimen.cell_height;
	public static final int cell_padding = R.dimen.cell_padding;
	public static final int chatButtonPadding = R.dimen.chat_button_padding;
	public static final int chatButtonVerticalMargin = R.dimen.chat_button_vertical_margin;
	public static final int chatInputBottomMargin = R.dimen.chat_input_bottom_margin;
	public static final int chatSubmitButtonSize = R.dimen.chat_submit_button_size;
	public static final int dividedOptionSpacing = R.dimen.divided_option_spacing;
	public static final int optionSpacing = R.dimen.option_spacing;
	public static final int dividerSideMargin = R.dimen.divider_side_margin;
	/**
	 * This is the third name for the divider height resource.
	 */
	public static final int divider_height = R.dimen.divider_height;
	public static final int horizontalMargin = R.dimen.horizontal_margin;
	public static final int micButtonEndMargin = R.dimen.mic_button_end_margin;
	public static final int micViewTopOffset = R.dimen.mic_view_top_offset;
	public static final int spacing_large = R.dimen.spacing_large;
	public static final int spacing_xlarge = R.dimen.spacing_xlarge;
	public static final int titleMargin = R.dimen.title_margin;

	// The side menu (MenuDrawer).
	public static final int MENU_WIDTH = R.dimen.menu_width;
	/**
	 * MENU_SHOW_OFFSET and MENU_INSET are the other side-menu dimensions, after MENU_WIDTH above.
	 */
	public static final int MENU_SHOW_OFFSET = R.dimen.menu_show_offset;
	public static final int MENU_INSET = R.dimen.menu_inset;

	// The chat.
	public static final int headerButtonPadding = R.dimen.header_button_padding;

	/**
	 * The private constructor keeps the class a holder of constants only.
	 */
	private Dimens() {
	}
}
