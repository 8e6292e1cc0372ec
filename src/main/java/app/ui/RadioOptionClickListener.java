/*
 * Holds the two radio buttons, their actions, the file action and the activity. On each click it
 * passes them all, with the clicked view, to AttachmentUtils.forwardOptionClick, which picks the
 * checked choice. All references are final and set once, so one instance serves every click on its
 * view.
 */
package app.ui;

import android.view.View;
import android.widget.RadioButton;

import com.gardafen.members.sdk.ActivityBase;

/**
 * The attachment dialog's confirm view (with the voice assistant on): runs the choice that is
 * checked, then closes the dialog (AttachmentUtils.forwardOptionClick).
 */
public final class RadioOptionClickListener implements View.OnClickListener {
	private final RadioButton takePhoto;
	private final Runnable onTakePhotoSelected;
	private final RadioButton getExisting;
	private final Runnable onChooseExistingSelected;
	private final Runnable onChooseFileSelected;
	private final ActivityBase parentActivity;

	/**
	 * Arguments are stored as given, with no null checks here.
	 */
	public RadioOptionClickListener(RadioButton takePhoto, Runnable onTakePhotoSelected, RadioButton getExisting,
			Runnable onChooseExistingSelected, Runnable onChooseFileSelected, ActivityBase parentActivity) {
		this.takePhoto = takePhoto;
		this.onTakePhotoSelected = onTakePhotoSelected;
		this.getExisting = getExisting;
		this.onChooseExistingSelected = onChooseExistingSelected;
		this.onChooseFileSelected = onChooseFileSelected;
		this.parentActivity = parentActivity;
	}

	@Override
	public void onClick(View v) {
		AttachmentUtils.forwardOptionClick(takePhoto, onTakePhotoSelected, getExisting, onChooseExistingSelected,
				onChooseFileSelected, parentActivity, v);
	}
}
