/*
 * Names view id resources, so code can set them on views it builds or find them in inflated
 * layouts; each field is an id, not a view. Ids from several screens sit together here, grouped
 * only loosely, and the names mix camel, upper and snake case.
 */
package form;

/**
 * The view ids that code sets on views or looks up.
 */
public final class ViewIds {
	public static final int switchId = R.id.switch_id;
	/**
	 * titleTdTextView, subtitleTdTextView and detailsTdTextView are three separate ids, next to
	 * the icon and carrot icon image ids below.
	 */
	public static final int titleTdTextView = R.id.title_td_text_view;
	public static final int subtitleTdTextView = R.id.subtitle_td_text_view;
	public static final int detailsTdTextView = R.id.details_td_text_view;
	public static final int iconImageView = R.id.icon_image_view;
	public static final int carrotIconImageView = R.id.carrot_icon_image_view;
	/**
	 * The five attachment_ ids form one set of message, title, cancel, options and confirm; the
	 * dialog ids further down repeat that set under dialog names.
	 */
	public static final int attachment_message = R.id.attachment_message;
	public static final int attachment_title = R.id.attachment_title;
	public static final int attachment_cancel = R.id.attachment_cancel;
	public static final int attachment_options = R.id.attachment_options;
	public static final int attachment_confirm = R.id.attachment_confirm;
	/**
	 * sceneRoot and transitionSceneRoot are two distinct ids, so a lookup must use the one the
	 * layout sets.
	 */
	public static final int sceneRoot = R.id.scene_root;
	public static final int transitionSceneRoot = R.id.transition_scene_root;
	public static final int RELATIVE_CONTAINER = R.id.relative_container;
	public static final int LINEAR_CONTAINER = R.id.linear_container;
	public static final int reportTitle = R.id.report_title;
	public static final int dismissButton = R.id.dismiss_button;
	public static final int emailOptions = R.id.email_options;
	public static final int rowSelection = R.id.row_selection;
	public static final int STORE_NAME = R.id.store_name;
	public static final int ADDRESS = R.id.address;
	public static final int DISTANCE = R.id.distance;
	/**
	 * DIVIDER is a view id; the divider colour of a similar name lives in Colors.
	 */
	public static final int DIVIDER = R.id.divider;
	public static final int templatedViewTypeTag = R.id.templated_view_type_tag;
	public static final int cancelButton = R.id.cancel_button;

	public static final int ADD_BUTTON = R.id.add_button;
	public static final int FAMILY_HISTORY_LAYOUT = R.id.family_history_layout;
	public static final int REMOVE_BUTTON = R.id.remove_button;
	public static final int ROW_CONTAINER = R.id.row_container;
	public static final int alertView = R.id.alert_view;
	public static final int authOverlay = R.id.auth_overlay;
	public static final int blockingPlaceholder = R.id.blocking_placeholder;
	public static final int carouselAuthor = R.id.carousel_author;
	public static final int carouselText = R.id.carousel_text;
	/**
	 * cellBottomDivider, cellTopDivider, cellCheckIcon and cellLabel name the parts of one cell.
	 */
	public static final int cellBottomDivider = R.id.cell_bottom_divider;
	public static final int cellTopDivider = R.id.cell_top_divider;
	public static final int cellCheckIcon = R.id.cell_check_icon;
	public static final int cellLabel = R.id.cell_label;
	public static final int dialogCancel = R.id.dialog_cancel;
	public static final int dialogOptions = R.id.dialog_options;
	public static final int dialogParent = R.id.dialog_parent;
	public static final int dialogTitle = R.id.dialog_title;
	public static final int dialogMessage = R.id.dialog_message;
	public static final int dialogConfirm = R.id.dialog_confirm;
	public static final int errorView = R.id.error_view;
	public static final int helperViewId = R.id.helper_view_id;
	public static final int img_alert = R.id.img_alert;
	public static final int overlayRoot = R.id.overlay_root;
	public static final int txt_error_models = R.id.txt_error_models;
	public static final int txt_subtitle = R.id.txt_subtitle;
	public static final int txt_title = R.id.txt_title;
	public static final int view_border = R.id.view_border;
	/** The call UI. */
	public static final int videoContainer = R.id.video_container;
	/**
	 * The tdh_ ids keep their prefix and snake case, unlike the other call UI ids.
	 */
	public static final int tdh_video_container = R.id.tdh_video_container;
	public static final int tdh_label_text_view = R.id.tdh_label_text_view;
	public static final int tdh_video_stream_image_view = R.id.tdh_video_stream_image_view;
	public static final int tdh_speaking_outline_view = R.id.tdh_speaking_outline_view;
	public static final int mainPreviewLayout = R.id.main_preview_layout;
	public static final int mainLabelTextView = R.id.main_label_text_view;
	public static final int mainNoVideoImageView = R.id.main_no_video_image_view;
	public static final int warningText = R.id.warning_text;
	/**
	 * The five call control button ids follow; a lookup finds nothing unless the inflated layout
	 * declares the same id.
	 */
	public static final int menuButton = R.id.menu_button;
	public static final int switchCameraButton = R.id.switch_camera_button;
	public static final int hangupButton = R.id.hangup_button;
	public static final int toggleCameraButton = R.id.toggle_camera_button;
	public static final int muteButton = R.id.mute_button;

	// The side menu (MenuDrawer, layout main_activity), expandable rows, item containers.
	public static final int MENU = R.id.menu;
	/**
	 * MENU_BACKGROUND through MENU_ITEMS continue the side-menu ids started by MENU above.
	 */
	public static final int MENU_BACKGROUND = R.id.menu_background;
	public static final int MENU_CONTAINER = R.id.menu_container;
	public static final int MENU_CONTENT = R.id.menu_content;
	public static final int MENU_ITEMS = R.id.menu_items;
	public static final int CONTENT_LAYOUT = R.id.content_layout;
	public static final int DETAILS_LABEL = R.id.details_label;
	/**
	 * itemsContainer is a camel-case id, separate from MENU_ITEMS.
	 */
	public static final int itemsContainer = R.id.items_container;

	/**
	 * The private constructor keeps the class a holder of constants only.
	 */
	private ViewIds() {
	}
}
