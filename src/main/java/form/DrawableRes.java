package form;

/**
 * The drawable resources.
 */
public final class DrawableRes {
	public static final int notificationIcon = R.drawable.notification_icon;

	private DrawableRes() {
	}
}
