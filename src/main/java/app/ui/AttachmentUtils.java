/*
 * Builds the attachment picker dialog and turns a chosen attachment into a readable byte stream.
 * showAttachmentDialog checks camera and storage permissions. It adds only the options whose
 * callbacks are non-null and whose permissions are held, and shows the dialog either at once or
 * from the permission-result callback. An option click runs the caller's Runnable and then
 * dismisses the dialog. openUriStream, also used by loadFileSize, reads a file path directly on
 * older platforms and otherwise opens the content URI, re-encoding jpg, jpeg and png images as
 * JPEG at jpegQuality. createTempImageFile creates a timestamp-named file in the public Pictures
 * folder.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.AttachmentData;

import form.StringResIds;
import form.ViewIds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

@Instrumented
final public class AttachmentUtils {
    public interface JsonCallback {
        void onResponse(JSONObject response);
    }

    /**
     * Shared JPEG quality on the 0 to 100 scale, used by every re-encode in compressToStream; as a
     * static non-final field, a change affects all later compressions in the process.
     */
    static int jpegQuality = 70;

    /**
     * The whole encoded JPEG is held in memory: the bitmap is written into a byte buffer, and that
     * buffer's bytes back a new input stream, so the result reads from the start and its
     * available() equals the full encoded length.
     */
    static public InputStream compressToStream(Bitmap bmp)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
        return new ByteArrayInputStream(stream.toByteArray());
    }

    /*
     * returns a File only after ensuring that the directory is successfully created.
     */
    static private File getPicturesDirectory(Activity activity) {
        File f = new File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),
            			activity.getString(StringResIds.pictures_folder)
        );
        // The path is built first, but creation is only tried when external storage is mounted
        // read/write; otherwise an error is logged and the path is returned without being created.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (!f.mkdirs()) {
            	/*
            	 * An error occurred while creating the directory.
            	 * Ensure that it didn't happen due to pre-existence of directory.
            	 */
            	if (!f.exists()) {
            	    TdLog.logError(AttachmentUtils.class, "failed to create directory");
            		// A null result makes File.createTempFile in createTempImageFile fall back to
            		// the default temporary directory.
            		return null;
            	}
            }
        } else {
        	TdLog.logError(AttachmentUtils.class, "External storage is not mounted READ/WRITE.");
        }
        return f;
    }

    static public InputStream openUriStream(Context context, AttachmentData attachment)
	throws IOException {
        InputStream is;
        ContentResolver resolver;

        // Below Android 10 a stored path wins and the file is read as is, with no re-encoding;
        // from Android 10 on, or without a path, the content URI is opened instead. The caller
        // owns and must close the returned stream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && attachment.pathTo != null) {
            File file = new File(attachment.pathTo);
            is = new FileInputStream(file);
        } else if (isImageFile(attachment)) {
            // Images are decoded and re-encoded, so a png read through the resolver comes back as
            // JPEG bytes at jpegQuality rather than its original bytes.
            resolver = context.getContentResolver();
            is = decodeAndCompress(resolver.openInputStream(attachment.uri));
        } else {
            // Anything other than jpg, jpeg or png, such as a gif or pdf, is passed through
            // unchanged.
            resolver = context.getContentResolver();
            is = resolver.openInputStream(attachment.uri);
        }

        return is;
    }

    public static String createTimestampFileName() {
        // Formats the current time in the default time zone as IMG_ followed by year, month, day,
        // an underscore, then hours, minutes, seconds, so two calls in the same second give the
        // same name; createTempFile adds its own random part to keep the files apart.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

	static public long loadFileSize(Context context, AttachmentData attachment) {
		long fileSize;
		// The size is the available() count of the stream that openUriStream yields, so for an
		// image opened by URI it is the length of the re-encoded JPEG, not of the source file. The
		// size is also stored on attachment.fileSize.
		try (InputStream is = openUriStream(context, attachment)) {
		    fileSize = is.available();
		    attachment.fileSize = fileSize;
		} catch(Exception e) {
		    String data = String.valueOf(attachment.uri);
	        TdLog.logError(AttachmentUtils.class, "error getting " +
	            "file size for uri: " + data);
	        // Any failure, such as a missing file or an unreadable URI, is logged and reported as
	        // 0, and attachment.fileSize is left as it was.
	        fileSize = 0;
		}
		return fileSize;
    }

    static public boolean isImageFile(AttachmentData attachment) {
        // The comparison ignores case, so JPG and Png count, but gif does not; a null extension
        // value would throw here.
        String ext = attachment.fileExtension.getValue();
        return ext.equalsIgnoreCase("jpg") ||
            ext.equalsIgnoreCase("jpeg") ||
            ext.equalsIgnoreCase("png");
    }

    /**
     * RadioGroup reports View.NO_ID when no option is checked, so the confirm hint is shown only
     * once something is selected.
     */
    private static void setVisibilityForChecked(TextView voiceHint, RadioGroup group, int checkedId) {
        if (checkedId != View.NO_ID) {
            voiceHint.setVisibility(View.VISIBLE);
        } else {
            voiceHint.setVisibility(View.GONE);
        }
    }

    /**
     * Used in voice-assistant mode, where an option is first checked and then confirmed. Take
     * Photo wins, then Choose Existing; any other state, including nothing checked, runs the file
     * callback if one was given. Null callbacks are skipped, and the dialog is dismissed in every
     * case.
     */
    private static void onOptionChecked(
        RadioButton takePhoto,
        Runnable onTakePhotoSelected,
        RadioButton getExisting,
        Runnable onChooseExistingSelected,
        Runnable onChooseFileSelected, ActivityBase parentActivity, View v)
    {
        if (takePhoto.isChecked()) {
            if (onTakePhotoSelected != null) {
                onTakePhotoSelected.run();
            }
        } else if (getExisting.isChecked()) {
            if (onChooseExistingSelected != null) {
                onChooseExistingSelected.run();
            }
        } else {
            if (onChooseFileSelected != null) {
                onChooseFileSelected.run();
            }
        }
        parentActivity.dismissDialog();
    }

    /**
     * There is no null check here because showAttachmentDialog installs this listener only when
     * onTakePhotoSelected is non-null; the same holds for onChooseExistingClicked.
     */
    private static void onTakePhotoClicked(Runnable onTakePhotoSelected, ActivityBase parentActivity, View v) {
        onTakePhotoSelected.run();
        parentActivity.dismissDialog();
    }

    private static void onChooseExistingClicked(Runnable onChooseExistingSelected, ActivityBase parentActivity, View v) {
        onChooseExistingSelected.run();
        parentActivity.dismissDialog();
    }

    private static void onChooseFileClicked(Runnable onChooseFileSelected, ActivityBase parentActivity, View v) {
        if (onChooseFileSelected != null) {
            onChooseFileSelected.run();
        }
        parentActivity.dismissDialog();
    }

    /**
     * Fills in the activity's attachment dialog and shows it with options that depend on which
     * callbacks are non-null and which permissions are held. When CAMERA or WRITE_EXTERNAL_STORAGE
     * is missing, nothing is shown yet: the permissions are requested, and the callback below
     * finishes the setup. On MainActivity, isAttachmentDialogShown tracks whether the dialog is on
     * screen or about to be.
     */
    @SuppressLint("NewApi")
    public static void showAttachmentDialog(
        final ActivityBase parentActivity,
        Runnable onTakePhotoSelected,
        Runnable onChooseExistingSelected,
        Runnable onChooseFileSelected,
        String fileTypes)
    {
        // get the Dialog for addAttachment
        final Dialog dialog = parentActivity.getAttachmentDialog();
        final boolean isMainActivity = parentActivity instanceof MainActivity;
        if (isMainActivity) {
            ((MainActivity) parentActivity).isAttachmentDialogShown = true;
        }

        final TextView uploadTitle = (TextView) dialog.findViewById(ViewIds.attachment_message);
        TextView headingView = uploadTitle;

        // A null or empty list falls back to the default types, and the list is then wrapped in
        // the size notice. For example, PDF becomes "Acceptable file types: PDF. 15 MB max per
        // file.", and the whole sentence is localized as one string.
        if (fileTypes == null || fileTypes.isEmpty()) {
            fileTypes = "JPG, JPEG, PNG, GIF, PDF, DOCX, DOC, XLSX, XLS";
        }
        fileTypes = String.format("Acceptable file types: %s. 15 MB max per file.", fileTypes);

        // When file choice is offered, the title view shows the heading, the message view shows
        // the accepted types, and the title becomes the accessibility heading; otherwise the
        // message view alone carries the photo prompt.
        if (onChooseFileSelected != null) {
            final TextView attachment = (TextView) dialog.findViewById(ViewIds.attachment_title);
            attachment.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = attachment.getLayoutParams();
            // The cast requires the title's parent to be a LinearLayout; any other layout would
            // throw ClassCastException here.
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) params;
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            attachment.setLayoutParams(linearLayoutParams);

            attachment.setText(GardafenSdk.localizer.localize("Upload attachments"));
            uploadTitle.setVisibility(View.VISIBLE);
            uploadTitle.setText(GardafenSdk.localizer.localize(fileTypes));
            uploadTitle.setTypeface(FontProvider.getInstance().inLight().getTypeface());
            uploadTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            headingView = attachment;
        }  else {
            uploadTitle.setText(GardafenSdk.localizer.localize("Add Existing Photo or Take New Photo"));
        }

        // customize the accessibility info of the dialog title
        ViewCompat.setAccessibilityDelegate(headingView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });

        TextView cancel = (TextView) dialog.findViewById(ViewIds.attachment_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the flag before dismissing, whereas option clicks only dismiss.
                if (parentActivity instanceof MainActivity) {
                    ((MainActivity) parentActivity).isAttachmentDialogShown = false;
                }
                parentActivity.dismissDialog();
            }
        });

        final RadioGroup group = (RadioGroup) dialog.findViewById(ViewIds.attachment_options);
        // All three buttons are created on every call, but one is added to the group only when the
        // dialog is about to be shown, its callback exists and its permission allows it.
        final RadioButton takePhoto = ViewFactory.createRadioButton(parentActivity);
        takePhoto.setText(GardafenSdk.localizer.localize("Take Photo"));
        final RadioButton getExisting = ViewFactory.createRadioButton(parentActivity);
        getExisting.setText(GardafenSdk.localizer.localize("Choose Existing Photo"));
        final RadioButton getFile = ViewFactory.createRadioButton(parentActivity);
        if (onChooseFileSelected != null) {
            getFile.setText(GardafenSdk.localizer.localize("Choose File"));
        }

        // In voice-assistant mode a tap only checks an option: the confirm hint appears once
        // something is checked, and a click on the hint carries out the choice. Otherwise each
        // button acts as soon as it is tapped.
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            TextView voiceHint = (TextView) dialog.findViewById(ViewIds.attachment_confirm);
            group.setOnCheckedChangeListener((group1, checkedId) -> {
                setVisibilityForChecked(voiceHint, group1, checkedId);
            });
            voiceHint.setOnClickListener(new RadioOptionClickListener(
                takePhoto, onTakePhotoSelected,
                getExisting, onChooseExistingSelected,
                onChooseFileSelected, parentActivity
            ));
        } else {
            if (onTakePhotoSelected != null) {
                takePhoto.setOnClickListener(v -> {
                    onTakePhotoClicked(onTakePhotoSelected, parentActivity, v);
                });
            }
            if (onChooseExistingSelected != null) {
                getExisting.setOnClickListener(v -> {
                    onChooseExistingClicked(onChooseExistingSelected, parentActivity, v);
                });
            }
            if (onChooseFileSelected != null) {
                getFile.setOnClickListener(v -> {
                    onChooseFileClicked(onChooseFileSelected, parentActivity, v);
                });
            }
        }

        // These checks and requestPermissions below are API 23 methods, which the NewApi
        // suppression on this method covers.
        boolean hasWriteExternalPermission = parentActivity.checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        boolean hasCameraPermission = parentActivity.checkSelfPermission(
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        List<String> neededPermissions = new ArrayList<>();

        if (!hasCameraPermission) {
            // By adding CAMERA permission to the list of permissions, we force the
            // dialog to request the permission from the user. It is necessary for
            // permission to also be declared in Manifest.xml in order for it to be
            // granted.
            neededPermissions.add(Manifest.permission.CAMERA);
        }

        if (!hasWriteExternalPermission) {
            // if the WRITE_EXTERNAL permission is not already granted, then
            // add it to the list of permissions. Once granted, the user will
            // not be asked for this again.
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // An empty array means both permissions are already held, so the dialog can be shown
        // directly below.
        String[] permissions = new String[neededPermissions.size()];
        neededPermissions.toArray(permissions);

        // here we setup a callback to execute when the dialog for permissions
        // returns and the dialog for addAttachments is actually shown
        PermissionResultCallback permissionResultCallback = new PermissionResultCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions,
                int[] grantResults)
            {
                // The flag is cleared first and set again only on the branches that show the
                // dialog, so a denied storage permission leaves it false.
                if (parentActivity instanceof MainActivity) {
                    ((MainActivity) parentActivity).isAttachmentDialogShown = false;
                }
                // Results for any other request code are ignored; 23456 matches the code passed to
                // requestPermissions below.
                if (requestCode == 23456) {
                    // Permissions are queried again instead of read from grantResults, so the
                    // outcome reflects the current grant state, including a permission that was
                    // already held and so was not in the request.
                    boolean writeExternalPermissionGranted =
                        parentActivity.checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED;

                    boolean cameraPermissionGranted = parentActivity.checkSelfPermission(
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    // Every option needs storage permission: without it only an error is shown and
                    // the dialog never opens.
                    if (!writeExternalPermissionGranted) {
                        parentActivity.showErrorMessage(
                            GardafenSdk.localizer.localize("Permission denial error"));
                    } else if (!cameraPermissionGranted) {
                        // Storage is granted but camera is denied, so the dialog opens without
                        // Take Photo. For example, with all three callbacks set, only Choose
                        // Existing Photo and Choose File are added.
                        if (parentActivity instanceof MainActivity) {
                            ((MainActivity) parentActivity).isAttachmentDialogShown = true;
                        }
                        if (onChooseExistingSelected != null) {
                            group.addView(getExisting);
                        }
                        if (onChooseFileSelected != null) {
                            group.addView(getFile);
                        }
                        dialog.show();
                    } else { // both permissions are granted
                        if (parentActivity instanceof MainActivity) {
                            ((MainActivity) parentActivity).isAttachmentDialogShown = true;
                        }
                        if (onTakePhotoSelected != null) {
                            group.addView(takePhoto);
                        }
                        if (onChooseExistingSelected != null) {
                            group.addView(getExisting);
                        }
                        if (onChooseFileSelected != null) {
                            group.addView(getFile);
                        }
                        dialog.show();
                    }
                }
            }
        };

        // Both permissions are already held, so every option whose callback is non-null is added
        // and the dialog is shown now.
        if (permissions.length == 0) {
            // if we already have the needed permissions, show the dialog
            if (parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).isAttachmentDialogShown = true;
            }
            if (onTakePhotoSelected != null) {
                group.addView(takePhoto);
            }
            if (onChooseExistingSelected != null) {
                group.addView(getExisting);
            }
            if (onChooseFileSelected != null) {
                group.addView(getFile);
            }
            dialog.show();
        } else {
            // otherwise, set the callback to trigger after the permissions
            // dialog, and request the permissions
            if (parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).isAttachmentDialogShown = true;
            }
            // The callback is registered before the request so it is in place when the results
            // return; the flag is already true while the system permission prompt is up.
            parentActivity.setPermissionResultCallback(permissionResultCallback);
            parentActivity.requestPermissions(permissions, 23456);
        }
    }

    public static void forwardOptionClick(
        RadioButton takePhoto,
        Runnable onTakePhotoSelected,
        RadioButton getExisting,
        Runnable onChooseExistingSelected,
        Runnable onChooseFileSelected, ActivityBase parentActivity, View v)
    {
        onOptionChecked(takePhoto, onTakePhotoSelected, getExisting, onChooseExistingSelected, onChooseFileSelected, parentActivity, v);
    }

    /**
     * The full-size bitmap is decoded into memory, with no downsampling, before it is re-encoded.
     * The given stream is closed once decoded.
     */
    static public InputStream decodeAndCompress(InputStream is) throws IOException {
        // Try-with-resources closes the given stream even when decoding or compression throws.
        try (InputStream decoded = is) {
            return compressToStream(BitmapFactoryInstrumentation.decodeStream(decoded));
        }
    }

    public static File
    createTempImageFile(Activity activity)
    	throws IOException /* could be IOException or SecurityException */
    {
	    // The name is IMG_ plus the timestamp, then the random part from createTempFile, then
	    // .JPG. If getPicturesDirectory returns null, Java uses the default temporary directory.
	    // The file is created empty on disk.
	    return File.createTempFile(
	        createTimestampFileName(), ".JPG",
	        AttachmentUtils.getPicturesDirectory(activity)
	    );
    }
}
