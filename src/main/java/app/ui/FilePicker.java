/*
 * Lets the user attach a photo, gallery image or document, and hands each accepted result to an
 * UploadCallback as AttachmentData. setOptions stores the PickerOptions and shows a dialog whose
 * entries run openCamera, openGallery or openDocumentPicker. Each of these launches an activity
 * with its own request code (33332 camera, 33331 gallery, 33334 documents) and registers a result
 * listener on the MainActivity. It also sets the activity's awaitingActivityResult flag, which the
 * result handlers clear. Document results are checked against the type list built at launch, and
 * rejects go to the optional ErrorListener. Static helpers resolve display names and draw
 * thumbnails.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.AttachmentData;

import api.FileResult.MediaTypeCheck;
import form.DrawableRes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * pickerOptions and tempPhotoPath are overwritten by each new setOptions or pre-Q camera launch,
 * so one instance tracks one pick flow at a time.
 */
@Instrumented
public class FilePicker {
    /**
     * Launches every picker and receives its result; its awaitingActivityResult flag is set before
     * a launch and cleared in the matching result handler.
     */
    private MainActivity activity;
    /**
     * May be null when built with the two-argument constructor; only onDocumentPicked reads it,
     * and it checks for null first.
     */
    private ErrorListener errorListener;
    /**
     * Stays null until setOptions runs; openDocumentPicker reads its extensions, so the document
     * entry depends on setOptions having been called.
     */
    private PickerOptions pickerOptions = null;
    /**
     * Absolute path of the pre-Q camera temp file: set by openCameraWithTempFile, copied into the
     * AttachmentData by uploadPhoto, then reset to null.
     */
    private String tempPhotoPath;
    private UploadCallback uploadCallback;

    /**
     * Told when a picked document's extension is not one of the types offered at launch.
     */
    public interface ErrorListener {
        public enum ErrorType {
            UNSUPPORTED_FILE_TYPE
        }

        void onError(ErrorType errorType);
    }

    public interface OptionsProvider {
        PickerOptions getOptions();
    }

    /**
     * Receives each accepted attachment from the camera, gallery and document flows.
     */
    public interface UploadCallback {
        void onFileSelected(AttachmentData attachmentData);
    }

    /**
     * Builds a picker with no error listener, so unsupported documents are dropped without notice.
     */
    public FilePicker(MainActivity activity, UploadCallback uploadCallback) {
        this(activity, uploadCallback, null);
    }

    public FilePicker(MainActivity activity, UploadCallback uploadCallback, ErrorListener errorListener) {
        this.activity = activity;
        this.uploadCallback = uploadCallback;
        this.errorListener = errorListener;
    }

    /**
     * Camera and gallery are offered unless restrictToDocuments is set, and documents follow the
     * documents flag. No extension list is passed, so the dialog label is empty and the document
     * picker falls back to all types. Example: configure(true, false) offers all three sources.
     */
    public void configure(boolean documents, boolean restrictToDocuments) {
        setOptions(new PickerOptions(!restrictToDocuments, !restrictToDocuments, documents, null));
    }

    /**
     * A source that is disabled is passed to the dialog as null instead of a Runnable.
     */
    public void setOptions(PickerOptions options) {
        this.pickerOptions = options;
        AttachmentUtils.showAttachmentDialog(this.activity, options.isCameraEnabled() ? new Runnable() {
            public void run() {
                FilePicker.this.openCamera();
            }
        } : null, options.isGalleryEnabled() ? new Runnable() {
            public void run() {
                FilePicker.this.openGallery();
            }
        } : null, options.isDocumentEnabled() ? new Runnable() {
            public void run() {
                FilePicker.this.openDocumentPicker();
            }
        } : null, options.getExtensionsLabel());
    }

    /**
     * API 29 and later insert a MediaStore entry for the capture; older versions write to a temp
     * file exposed through a FileProvider.
     */
    private void openCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openCameraWithMediaStore();
        } else {
            openCameraWithTempFile();
        }
    }

    /**
     * Any failure while creating the file or building its content URI is logged, and then no
     * camera is launched.
     */
    private void openCameraWithTempFile() {
        try {
            File photoFile = AttachmentUtils.createTempImageFile(this.activity);
            this.tempPhotoPath = photoFile.getAbsolutePath();
            // The authority is the package name plus a fixed suffix, and FileProvider requires it
            // to match the provider declared for this app.
            launchCamera(FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".teladocpicturesprovider", photoFile), photoFile.getName());
        } catch (Exception ex) {
            TdLog.logError(this, "error setting temp photo file: " + ex.getMessage());
        }
    }

    /**
     * uploadFilename is carried into the result listener along with the URI, so onPhotoTaken can
     * name the upload.
     */
    private void launchCamera(final Uri photoUri, final String uploadFilename) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        this.activity.awaitingActivityResult = true;
        // If no camera app handles the intent, nothing is launched and no result listener is
        // registered.
        if (takePictureIntent.resolveActivity(this.activity.getPackageManager()) == null) {
            TdLog.logError(this, "takePictureIntent activity not resolved");
            return;
        }
        // The camera writes the image to photoUri, and the result Intent
        // is not used.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The listener is registered after the launch and captures photoUri and uploadFilename for
        // this capture.
        this.activity.startActivityForResult(takePictureIntent, 33332);
        this.activity.setActivityResultListener((requestCode, resultCode, data) ->
                FilePicker.this.onPhotoTaken(photoUri, uploadFilename, requestCode, resultCode, data));
    }

    /**
     * Creates the image entry first, so the camera has a content URI to write into.
     */
    private void openCameraWithMediaStore() {
        ContentValues values = new ContentValues();
        final String name = AttachmentUtils.createTimestampFileName() + ".JPG";
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // IS_PENDING 1 hides the new entry from other apps while it is being set up.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        ContentResolver resolver = this.activity.getContentResolver();
        // The primary external volume name is available from API 29, which matches the branch in
        // openCamera.
        final Uri photoUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        TdLog.logInfo(this, "photoUri: " + photoUri);
        if (photoUri == null) {
            TdLog.logError(this, "photoUri null");
            return;
        }
        // The entry is switched to IS_PENDING 0 before the camera is launched, and the write
        // descriptor is closed when the try block exits.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(photoUri, "w", null)) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(photoUri, values, null, null);
            launchCamera(photoUri, name);
        } catch (IOException e) {
            TdLog.logError(this, "error opening file descriptor: " + e.getMessage());
        }
    }

    /**
     * Shows only images, limited to local content by EXTRA_LOCAL_ONLY; the result arrives in
     * onGalleryPicked.
     */
    private void openGallery() {
        if (this.activity != null) {
            this.activity.awaitingActivityResult = true;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        this.activity.startActivityForResult(intent, 33331);
        this.activity.setActivityResultListener((requestCode, resultCode, data) ->
                FilePicker.this.onGalleryPicked(requestCode, resultCode, data));
    }

    /**
     * Builds the accepted types from the configured extensions, then launches a GET_CONTENT picker
     * limited to them. The same list is later used to validate the file the user picks.
     */
    private void openDocumentPicker() {
        if (this.activity != null) {
            this.activity.awaitingActivityResult = true;
        }
        List<String> options = this.pickerOptions.getExtensions();
        StringBuilder sb = new StringBuilder();
        final List<MediaTypeCheck> mediaTypes = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            MediaTypeCheck mediaType = MediaTypeCheck.fromExtension(options.get(i).toLowerCase());
            // Extensions that fromExtension does not know (null) are always dropped. An audio type
            // is dropped only when isAudioRestricted and isAudioRestrictedFor both report true.
            if (mediaType != null && (!AppUtils.isAudioRestricted() || !AppUtils.isAudioRestrictedFor(this.activity) || !mediaType.getMimeType().contains("audio"))) {
                mediaTypes.add(mediaType);
                // The setType string is the MIME types joined by '|'; for example, two accepted
                // types A and B give "A|B".
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(mediaType.getMimeType());
            }
        }
        // When nothing was accepted, the fallback is every type. Here either restriction check
        // alone is enough to leave out audio types, unlike the per-extension filter above.
        if (mediaTypes.isEmpty()) {
            if (AppUtils.isAudioRestrictedFor(this.activity) || AppUtils.isAudioRestricted()) {
                List<MediaTypeCheck> types = Arrays.asList(MediaTypeCheck.values());
                for (int i = 0; i < types.size(); i++) {
                    MediaTypeCheck entry = types.get(i);
                    if (!entry.getMimeType().contains("audio")) {
                        mediaTypes.add(entry);
                        if (sb.length() > 0) {
                            sb.append("|");
                        }
                        sb.append(entry.getMimeType());
                    }
                }
            } else {
                mediaTypes.addAll(Arrays.asList(MediaTypeCheck.values()));
                // The unrestricted fallback uses the wildcard type, while EXTRA_MIME_TYPES still
                // lists every type.
                sb.append("*/*");
            }
        }
        // EXTRA_MIME_TYPES carries the same list as an array, which is how the system picker
        // filters when several types are accepted.
        String[] mimeTypes = new String[mediaTypes.size()];
        for (int i = 0; i < mediaTypes.size(); i++) {
            mimeTypes[i] = mediaTypes.get(i).getMimeType();
        }
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType(sb.toString());
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        chooseFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        this.activity.startActivityForResult(chooseFile, 33334);
        // mediaTypes is captured so the result is checked against exactly the list offered at this
        // launch.
        this.activity.setActivityResultListener((requestCode, resultCode, data) ->
                FilePicker.this.onDocumentPicked(mediaTypes, requestCode, resultCode, data));
    }

    private void onPhotoTaken(Uri photoUri, String uploadFilename, int requestCode, int resultCode, Intent data) {
        this.activity.awaitingActivityResult = false;
        TdLog.logInfo(this, "takePhotoIntent, resultCode: " + resultCode);
        // Cancelled captures upload nothing.
        if (33332 == requestCode && Activity.RESULT_OK == resultCode) {
            uploadPhoto(photoUri, uploadFilename);
        }
    }

    /**
     * The extension comes from the text after the last dot of the picked file's display name.
     */
    private void onDocumentPicked(List<MediaTypeCheck> acceptedMediaTypes, int requestCode, int resultCode, Intent data) {
        if (this.activity != null) {
            this.activity.awaitingActivityResult = false;
        }
        if (33334 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            AttachmentData attachmentData = new AttachmentData(AppUtils.getFilePath(this.activity, data), "", null);
            attachmentData.uri = data.getData();
            attachmentData.uploadFilename = getDisplayName(this.activity, attachmentData.uri);
            attachmentData.fileExtension = AttachmentData.getExtensionFromString(getFileExtension(this.activity, attachmentData.uri));
            // A file whose extension does not map to one of the offered types is rejected; with no
            // ErrorListener, nothing reports the rejection.
            if (!acceptedMediaTypes.contains(attachmentData.fileExtension)) {
                if (this.errorListener != null) {
                    this.errorListener.onError(ErrorListener.ErrorType.UNSUPPORTED_FILE_TYPE);
                }
            } else {
                this.uploadCallback.onFileSelected(attachmentData);
            }
        }
    }

    /**
     * Gallery picks are always labelled JPG, whatever the real image format is.
     */
    private void onGalleryPicked(int requestCode, int resultCode, Intent data) {
        if (this.activity != null) {
            this.activity.awaitingActivityResult = false;
        }
        if (33331 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            AttachmentData attachmentData = new AttachmentData(AppUtils.getFilePath(this.activity, data), "", null);
            attachmentData.uri = data.getData();
            attachmentData.uploadFilename = getDisplayName(this.activity, attachmentData.uri);
            attachmentData.fileExtension = MediaTypeCheck.JPG;
            this.uploadCallback.onFileSelected(attachmentData);
        }
    }

    /**
     * The path comes from tempPhotoPath, which only the pre-Q flow sets. Clearing it after the
     * callback keeps a later capture from reusing it.
     */
    private void uploadPhoto(Uri photoUri, String uploadFilename) {
        AttachmentData attachmentData = new AttachmentData(this.tempPhotoPath, "", null);
        attachmentData.uri = photoUri;
        attachmentData.uploadFilename = uploadFilename;
        attachmentData.fileExtension = MediaTypeCheck.JPG;
        this.uploadCallback.onFileSelected(attachmentData);
        this.tempPhotoPath = null;
    }

    /**
     * Returns the text after the last '.' of the display name; a name without a dot comes back
     * whole, because lastIndexOf gives -1 and substring then starts at 0. Example:
     * report.final.pdf gives pdf.
     */
    private static String getFileExtension(Context context, Uri uri) {
        String fileName = getDisplayName(context, uri);
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    public static String getDisplayName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // The cursor is closed even if reading the column throws.
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Picks a fixed icon or a decoded image based on the extension of the URI's display name.
     * Images are decoded by URI on API 29 and later, from filePath when that file exists on older
     * versions, and otherwise from the content stream. Icons return true, a failed stream open or
     * decode returns false, and everything else returns applyThumbnail's result.
     */
    public static boolean loadThumbnail(Context context, int thumbnailSize, ImageView imageView, Uri uri, String filePath) {
        Bitmap bitmap;
        ExifInterface exif;
        MediaTypeCheck mediaType = AttachmentData.getExtensionFromString(uri == null ? null : getFileExtension(context, uri));
        // Documents, audio, a file with no uri and any other non-image type get a fixed icon and count as success. MP4
        // is shown with the audio icon.
        if (mediaType == MediaTypeCheck.PDF) {
            imageView.setImageResource(DrawableRes.pdfIcon);
            return true;
        } else if (mediaType == MediaTypeCheck.DOC || mediaType == MediaTypeCheck.DOCX) {
            imageView.setImageResource(DrawableRes.docIcon);
            return true;
        } else if (mediaType == MediaTypeCheck.XLS || mediaType == MediaTypeCheck.XLSX) {
            imageView.setImageResource(DrawableRes.spreadsheetIcon);
            return true;
        } else if (mediaType == MediaTypeCheck.MP3 || mediaType == MediaTypeCheck.MP4 || mediaType == MediaTypeCheck.WAV || mediaType == MediaTypeCheck.M4A || mediaType == MediaTypeCheck.AAC) {
            imageView.setImageResource(DrawableRes.audioIcon);
            return true;
        } else if (mediaType != MediaTypeCheck.JPG && mediaType != MediaTypeCheck.JPEG && mediaType != MediaTypeCheck.PNG && mediaType != MediaTypeCheck.GIF) {
            imageView.setImageResource(DrawableRes.fileIcon);
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bitmap = ShaderHelper.decodeBitmapFromUri(context, uri);
            exif = ShaderHelper.readExifFromUri(context, uri);
        } else if (fileExists(filePath)) {
            bitmap = ShaderHelper.decodeBitmapFromPath(context, filePath);
            exif = ShaderHelper.readExifFromPath(filePath);
        } else {
            try {
                // Used before API 29 when filePath is null or the file is absent.
                bitmap = BitmapFactoryInstrumentation.decodeStream(context.getContentResolver().openInputStream(uri));
            } catch (Exception e) {
                return false;
            }
            exif = ShaderHelper.readExifFromUri(context, uri);
        }
        return ShaderHelper.applyThumbnail(thumbnailSize, bitmap, exif, imageView);
    }

    /**
     * A null path counts as missing, so callers need no separate null check.
     */
    private static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The extension list is copied in the constructor, so later changes to the caller's list do
     * not affect these options.
     */
    public static class PickerOptions {
        private final ArrayList<String> extensions = new ArrayList<>();
        private final boolean cameraEnabled;
        private final boolean documentEnabled;
        private final boolean galleryEnabled;

        public PickerOptions(boolean cameraEnabled, boolean galleryEnabled, boolean documentEnabled, List<String> extensions) {
            this.cameraEnabled = cameraEnabled;
            this.galleryEnabled = galleryEnabled;
            this.documentEnabled = documentEnabled;
            if (extensions != null) {
                this.extensions.addAll(extensions);
            }
        }

        /**
         * Upper-cases the extensions and joins them with ", ", e.g. [pdf, docx] gives "PDF, DOCX";
         * an empty list gives an empty string.
         */
        public String getExtensionsLabel() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this.extensions.size(); i++) {
                sb.append(this.extensions.get(i).toUpperCase());
                if (i != this.extensions.size() - 1) {
                    sb.append(", ");
                }
            }
            return sb.toString();
        }

        public ArrayList<String> getExtensions() {
            return this.extensions;
        }

        public boolean isCameraEnabled() {
            return this.cameraEnabled;
        }

        public boolean isDocumentEnabled() {
            return this.documentEnabled;
        }

        public boolean isGalleryEnabled() {
            return this.galleryEnabled;
        }
    }
}
