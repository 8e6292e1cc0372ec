/*
 * Tests the photo attach modal. pickFromGallery writes a small PNG, chooses the second attachment
 * option and returns the file's uri as the gallery result. openModal pushes the modal with photo,
 * opener and uuid placed in the screen data. The tests cover four cases: a gallery photo uploaded
 * with its type and member id before the completion screen replaces both screens; a PDF shown as a
 * server icon whose file can be replaced; a photo with neither uri nor uuid that ends in a
 * download error; and a picker-opened photo renamed without a new upload.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.AttachmentData;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.RetryButton;
import com.gardafen.members.sdk.views.TdFormField;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import api.FileResult;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
	/** A photo the gallery hands back: a real PNG file. */
	public static Uri pickFromGallery(MainActivity activity) throws Exception {
		File file = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 8 by 8 bitmap compressed at quality 100 gives a file that image decoding on the
			// receiving side can load.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Precondition: the attachment options dialog must already be the latest dialog; index 1
		// is the second option, Choose Existing Photo.
		RadioGroup options = ShadowDialog.getLatestDialog().findViewById(form.ViewIds.attachment_options);
		options.getChildAt(1).performClick();
		// The started request is answered with RESULT_OK and the file uri as data, delivering the
		// result to the activity as a gallery pick would.
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return Uri.fromFile(file);
	}

	@Test
	public void aPickedPhotoIsPreviewedUploadedAndTheCompletionScreenShown() throws Exception {
		MainActivity activity = App.start();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.navigator.openScreen(false, false, "PhotoUpload");
		PhotoUploadController list = (PhotoUploadController) activity.navigator.controller;
		list.fieldViews.get("addImageButton").performClick();
		RadioGroup options = ShadowDialog.getLatestDialog().findViewById(form.ViewIds.attachment_options);
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < options.getChildCount(); i++) {
			offered.add(((TextView) options.getChildAt(i)).getText().toString());
		}
		// The three options must appear in this order, since pickFromGallery selects by index.
		assertEquals(List.of("Take Photo", "Choose Existing Photo", "Choose File"), offered);
		Uri uri = pickFromGallery(activity);

		PhotoUploadScreen modal = (PhotoUploadScreen) activity.navigator.controller;
		assertEquals("PhotoModal", modal.formScreen.name);
		assertEquals(uri, ((AttachmentData) modal.formScreen.data.get("photo_data")).uri);
		assertSame(list, modal.formScreen.data.get("photo_modal_action_data"));
		android.widget.ImageView preview = (android.widget.ImageView) modal.fieldViews.get("photoPreview");
		App.waitFor(() -> preview.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		assertEquals("Image Preview", preview.getContentDescription());
		assertEquals("#2E7D32", modal.formScreen.barColor);
		assertEquals("7", modal.request.params.get("member_id"));
		((TdFormField) modal.fieldViews.get("ref_attachment_type_cd")).setTextValue("RASH");
		modal.fieldViews.get("addToConsultButton").performClick();

		App.waitFor(() -> "ImageUploadComplete".equals(activity.navigator.controller.formScreen.name));
		// The stored upload is named photo.jpg even though the picked file was photo.png, and it
		// carries the typed attachment type and member id 7.
		JSONObject upload = App.server.uploads.get(App.server.uploads.size() - 1);
		assertEquals("photo.jpg", upload.getString("filename"));
		assertEquals("RASH", upload.getString("attachment_type_cd"));
		assertEquals("7", upload.getString("member_id"));
		// After completion, neither the list nor the modal remains in the navigator's screen
		// stack.
		assertTrue(activity.navigator.screens.stream().noneMatch(s -> s == list || s == modal));
	}

	/** The modal as its openers push it, over the current screen. */
	private static PhotoUploadScreen openModal(MainActivity activity, AttachmentData photo, Object opener, String uuid) {
		FormScreen screen = GardafenSdk.eventBus.getScreenByName("PhotoModal");
		screen.data.put("photo_data", photo);
		screen.data.put("photo_modal_action_data", opener);
		PhotoUploadScreen modal = new PhotoUploadScreen();
		modal.formScreen = screen;
		// formScreen and the uuid are set before pushScreen, so both are in place when the modal
		// is built.
		modal.setPhotoUuid(uuid);
		activity.navigator.pushScreen(modal, false);
		return modal;
	}

	@Test
	public void aDocumentGetsTheServersIconAnotherCanBePickedAndAPhotoWithoutUriIsDropped() throws Exception {
		MainActivity activity = App.start();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AttachmentData pdf = new AttachmentData(null, "Lab results", "u9");
		pdf.uri = Uri.parse("file:///docs/labs.pdf");
		PhotoUploadScreen modal = openModal(activity, pdf, null, "u9");
		FormScreen screen = modal.formScreen;
		FormField preview = FormField.getFieldByName(screen.fields, "photoPreview");
		// For a PDF the preview field becomes a webImage pointing at the server's pdf icon, sized
		// by the {400,400} text.
		assertEquals(FileResult.MediaTypeCheck.PDF, pdf.fileExtension);
		assertEquals("webImage", preview.type);
		assertEquals(App.server.url() + "/api/v2/images/pdf_icon.png", preview.image);
		assertEquals("{400,400}", preview.text);
		android.widget.ImageView icon = (android.widget.ImageView) preview.view;
		App.waitFor(() -> icon.getDrawable() != null);
		// The 400 is multiplied by display density and rounded, so at density 2.0 the width is 800
		// pixels.
		assertEquals(Math.round(400 * GardafenSdk.displayDensity), icon.getLayoutParams().width);
		assertTrue(preview.params.contains("TDFieldOptionTextAlignCenter"));
		FormField name = FormField.getFieldByName(screen.fields, "photoName");
		assertEquals("Lab results", name.text);
		assertEquals("#1565C0", name.color);
		// An attachment opened with uuid u9 shows Save changes on the button.
		assertEquals("Save changes", ((RetryButton) modal.fieldViews.get("addToConsultButton")).getText().toString());
		modal.onAction("changePhoto");
		// changePhoto reopens the attachment picker, and the newly picked file's uri replaces the
		// modal's photo uri.
		assertEquals(pickFromGallery(activity), modal.photo.uri);

		AttachmentData lost = new AttachmentData(null, "", null);
		lost.fileExtension = FileResult.MediaTypeCheck.JPG;
		// Dialogs are reset so that the Download Error alert found later can come only from the
		// second modal.
		ShadowAlertDialog.reset();
		openModal(activity, lost, null, null);
		assertTrue(activity.navigator.controller instanceof PhotoUploadScreen);
		// The error appears only after the main looper is advanced 300 ms; then the first modal is
		// current again and the second is gone.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertEquals("Download Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertSame(modal, activity.navigator.controller);
	}

	@Test
	public void anUploadedPhotoOpenedFromItsPickerGoesStraightBackRenamed() throws Exception {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "Pcp");
		com.gardafen.members.sdk.views.PhotoPickerFieldView picker = (com.gardafen.members.sdk.views.PhotoPickerFieldView) activity.navigator.controller.fieldViews.get("attached_images");
		File file = new File(activity.getCacheDir(), "mole.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int uploads = App.server.uploads.size();
		PhotoUploadScreen modal = openModal(activity, new AttachmentData(file.getPath(), "", "u1"), picker, "u1");
		((TdFormField) modal.fieldViews.get("photoName")).setTextValue("Mole");
		modal.fieldViews.get("addToConsultButton").performClick();
		assertEquals("Mole", picker.getPhotosArray().get(0).title);
		assertEquals("Pcp", activity.navigator.controller.formScreen.name);
		// The unchanged upload count shows that renaming a u1 photo opened from its picker updates
		// the picker title and returns to Pcp without sending a new upload.
		assertEquals(uploads, App.server.uploads.size());
	}
}
