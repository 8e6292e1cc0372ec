/*
 * Names drawable resource ids, each an id to resolve through the resources. Many images have two
 * names, one per naming style, and the file-type names share images between related formats.
 */
package form;

/**
 * The drawable resources.
 */
public final class DrawableRes {
	public static final int notificationIcon = R.drawable.notification_icon;
	public static final int menuButtonBackground = R.drawable.menu_button_background;
	public static final int newMessageIndicatorBackground = R.drawable.new_message_indicator_background;
	public static final int tabBackground = R.drawable.tab_background;
	public static final int activeIcon = R.drawable.active_icon;
	public static final int errorIcon = R.drawable.error_icon;
	public static final int TEXT_BACKGROUND = R.drawable.text_background;
	public static final int SEARCH_ICON = R.drawable.search_icon;

	public static final int ADD_PHOTO = R.drawable.add_photo;
	/**
	 * ERROR_ICON names the same drawable as errorIcon above.
	 */
	public static final int ERROR_ICON = R.drawable.error_icon;
	public static final int ICON_CHECKED = R.drawable.icon_checked;
	public static final int activateIcon = R.drawable.activate_icon;
	public static final int attachmentIcon = R.drawable.attachment_icon;
	public static final int avatarBackground = R.drawable.avatar_background;
	public static final int buttonBackground = R.drawable.button_background;
	public static final int checkmark = R.drawable.checkmark;
	public static final int dropDownBackground = R.drawable.drop_down_background;
	public static final int dropDownDivider = R.drawable.drop_down_divider;
	public static final int focusHighlightBackground = R.drawable.focus_highlight_background;
	public static final int footerButtonBackground = R.drawable.footer_button_background;
	public static final int ic_alert = R.drawable.ic_alert;
	public static final int loginIcon = R.drawable.login_icon;
	/**
	 * selectable_background keeps the resource's snake-case name, unlike most fields here.
	 */
	public static final int selectable_background = R.drawable.selectable_background;
	/** Attachment icons by file type (IconTinter, FilePicker). */
	public static final int PDF = R.drawable.pdf_icon;
	/**
	 * DOC and DOCX share one icon, as do XLS and XLSX, so both formats of a kind look alike.
	 */
	public static final int DOC = R.drawable.doc_icon;
	public static final int DOCX = R.drawable.doc_icon;
	public static final int XLS = R.drawable.spreadsheet_icon;
	public static final int XLSX = R.drawable.spreadsheet_icon;
	public static final int GIF = R.drawable.gif_icon;
	/**
	 * DEFAULT is the same generic file icon as fileIcon below.
	 */
	public static final int DEFAULT = R.drawable.file_icon;
	/**
	 * pdfIcon, docIcon and spreadsheetIcon repeat PDF, DOC and XLS under camel-case names;
	 * audioIcon has no upper-case twin.
	 */
	public static final int pdfIcon = R.drawable.pdf_icon;
	public static final int docIcon = R.drawable.doc_icon;
	public static final int spreadsheetIcon = R.drawable.spreadsheet_icon;
	public static final int audioIcon = R.drawable.audio_icon;
	public static final int fileIcon = R.drawable.file_icon;
	/** The call UI. */
	public static final int ic_screen_sharing = R.drawable.screen_sharing;
	/**
	 * ic_screen_sharing above and screenSharing name one drawable, as do ic_no_audio and micMuted.
	 */
	public static final int ic_no_audio = R.drawable.mic_muted;
	public static final int screenSharing = R.drawable.screen_sharing;
	public static final int micMuted = R.drawable.mic_muted;
	public static final int speaking = R.drawable.speaking;
	public static final int switchCamera = R.drawable.switch_camera;
	public static final int cameraOn = R.drawable.camera_on;
	public static final int cameraOff = R.drawable.camera_off;
	public static final int hangup = R.drawable.hangup;
	/**
	 * menu names the menu_icon drawable, not a drawable called menu.
	 */
	public static final int menu = R.drawable.menu_icon;
	public static final int micOn = R.drawable.mic_on;
	public static final int micOff = R.drawable.mic_off;
	/** The chat. */
	public static final int sendIcon = R.drawable.send_icon;
	public static final int speakerOn = R.drawable.speaker_on;
	public static final int speakerOff = R.drawable.speaker_off;
	/**
	 * actionButton names the chat_action_button drawable.
	 */
	public static final int actionButton = R.drawable.chat_action_button;

	/**
	 * The private constructor keeps the class a holder of constants only.
	 */
	private DrawableRes() {
	}
}
