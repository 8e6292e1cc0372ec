/*
 * Base activity holding UI state that screens read and set directly: keyboard, editing and
 * context-menu flags, one attachment dialog at a time, a main-thread handler and one slot for
 * permission results. Opening a context menu or submitting a field hides the keyboard and clears
 * keyboardShown. getAttachmentDialog always dismisses the previous dialog before it builds the
 * next, and permission results reach only the callback set last.
 */
package com.gardafen.members.sdk;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's activities.
 */
public class ActivityBase extends AppCompatActivity {
	/** Whether the session timers are paused (during a call): their alarms are then dropped. */
	public static boolean isPaused;
	/** Whether the soft keyboard is up (a text field clears it when Back closes the keyboard). */
	public boolean keyboardShown;
	/**
	 * Bound to the main looper, so work posted from any thread runs on the UI thread.
	 */
	private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());

	/** The handler of the main thread, for work posted to run after the current step. */
	public android.os.Handler uiHandler() {
		return uiHandler;
	}

	/** Whether a field of the screen is being edited (Back in a field ends it). */
	public boolean activated;

	/** Whether a context menu (a label's links) is open. */
	public boolean contextMenuOpen;

	/** A context menu opened: the keyboard goes while it is up. */
	public void onContextMenuOpened() {
		contextMenuOpen = true;
		// Reuses the submit path to hide the keyboard and clear keyboardShown.
		onFieldSubmitted();
	}

	@Override
	public void onContextMenuClosed(android.view.Menu menu) {
		super.onContextMenuClosed(menu);
		contextMenuOpen = false;
	}

	/** The root of the activity's content, which pop-ups are placed against. */
	public android.view.View getMainLayoutContainer() {
		return findViewById(android.R.id.content);
	}

	/** A dimension resource in pixels, unrounded. */
	public float dimension(int id) {
		return getResources().getDimension(id);
	}

	/** A dimension resource in whole pixels. */
	public int getDimen(int id) {
		return getResources().getDimensionPixelSize(id);
	}

	/** A text field's entry is done (its keyboard action key): the keyboard goes. */
	public void onFieldSubmitted() {
		android.view.View focused = getCurrentFocus();
		if (focused != null) {
			((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
		// Cleared even when no view has focus and there was nothing to hide.
		keyboardShown = false;
	}

	private android.app.Dialog attachmentDialog;
	private app.ui.PermissionResultCallback permissionResultCallback;

	/**
	 * The attachment picker's dialog (title, message, options, confirm and cancel), new each time;
	 * it becomes the open dialog, which the caller fills and shows.
	 */
	public android.app.Dialog getAttachmentDialog() {
		// Dismissing first keeps at most one attachment dialog open; the new dialog is not shown
		// here.
		dismissDialog();
		attachmentDialog = new android.app.Dialog(this);
		attachmentDialog.setContentView(form.LayoutIds.attachmentDialog);
		return attachmentDialog;
	}

	/** Closes the open dialog, if there is one. */
	public void dismissDialog() {
		if (attachmentDialog != null) {
			attachmentDialog.dismiss();
			// Nulling the field makes a second call do nothing.
			attachmentDialog = null;
		}
	}

	/**
	 * An app-compat dialog whose OK button only closes it; MainActivity replaces this method with
	 * its own.
	 */
	public void showErrorMessage(String message) {
		new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** Hears that the user confirmed (showConfirmDialog). */
	public interface ConfirmCallback {
		void onConfirmed();
	}

	/** Asks the user to confirm: OK runs the callback; cancelable lets Back close the dialog without it. */
	public void showConfirmDialog(boolean cancelable, ConfirmCallback callback) {
		// The cancel button has no listener, so it only closes the dialog; the callback runs on OK
		// alone.
		new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(android.R.string.dialog_alert_title).setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, (d, which) -> callback.onConfirmed())
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Hears the result of the next permission request (the attachment picker's). */
	public void setPermissionResultCallback(app.ui.PermissionResultCallback callback) {
		// One slot: a new callback replaces the previous one, and null stops the forwarding.
		permissionResultCallback = callback;
	}

	public void setPermissionCallback(app.ui.PermissionResultCallback callback) {
		setPermissionResultCallback(callback);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded after the framework's handling, to whichever callback is set at that moment.
		if (permissionResultCallback != null) {
			permissionResultCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
