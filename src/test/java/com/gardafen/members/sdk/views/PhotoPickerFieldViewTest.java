/*
 * Tests the photo picker field in two ways. One test drives the whole flow: open the Pcp screen,
 * tap a cell, pick from the gallery, name the photo in the modal, upload it to the test server and
 * return to the picker with the photo attached. The other builds pickers from JSON screens whose
 * hidden fields set the upload and minimum limits. It checks the grid shape, how photos replace
 * each other by uuid, the value with and without image paths, the minimum check and the options
 * offered by the edit dialog.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.AttachmentData;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.screens.PcpScreen;
import app.screens.PhotoUploadScreen;
import app.screens.PhotoUploadTest;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerFieldViewTest {
	private static View picker(PhotoPickerFieldView view, int row, int column) {
		// The grid of rows sits at index 0, unless a title TextView comes first, in which case it
		// is at index 1.
		LinearLayout rows = (LinearLayout) view.getChildAt(view.getChildAt(0) instanceof TextView ? 1 : 0);
		return ((LinearLayout) rows.getChildAt(row)).getChildAt(column);
	}

	@Test
	public void aPhotoPickedOnThePcpFormIsUploadedAndComesBackToThePicker() throws Exception {
		MainActivity activity = App.start();
		// Camera and storage permissions are granted up front, so tapping a cell goes straight on
		// to picking.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.navigator.openScreen(false, false, "Pcp");
		PcpScreen pcp = (PcpScreen) activity.navigator.controller;
		PhotoPickerFieldView photos = (PhotoPickerFieldView) pcp.fieldViews.get("attached_images");
		assertEquals("Share up to 3 photos with the doctor", ((TextView) photos.getChildAt(0)).getText().toString());

		picker(photos, 0, 0).performClick();
		// pickFromGallery returns the chosen image's Uri, and the photo modal is now the top
		// controller.
		Uri uri = PhotoUploadTest.pickFromGallery(activity);
		PhotoUploadScreen modal = (PhotoUploadScreen) activity.navigator.controller;
		assertEquals("PhotoModal", modal.formScreen.name);
		((TdFormField) modal.fieldViews.get("photoName")).setTextValue("Elbow patch");
		modal.fieldViews.get("addToConsultButton").performClick();

		// Polls until the upload has finished and the photo has come back to the picker, and then
		// checks that control returned to the Pcp screen.
		App.waitFor(() -> photos.getPhotosArray().size() == 1);
		assertTrue(activity.navigator.controller == pcp);
		// The uuid is read from the latest upload recorded by the test server, because the value
		// sent for each photo is keyed by it.
		String uuid = App.server.uploads.get(App.server.uploads.size() - 1).getString("uuid");
		Map<String, Object> sent = new HashMap<>();
		sent.put("uuid", uuid);
		sent.put("description", "Elbow patch");
		sent.put("uri", uri);
		assertEquals(Map.of("attached_images", List.of(sent)), photos.getFieldValue());
		assertTrue(photos.meetsMinimum());
	}

	private static PhotoPickerFieldView build(MainActivity activity, String hidden, String params) throws Exception {
		// The JSON screen places the limits in hiddenFields, the picker options in params, and an
		// edit_photo dialog with Remove and Edit buttons.
		FormScreen screen = new FormScreen(new JSONObject("{\"name\": \"Photos\", \"hiddenFields\": [" + hidden + "], \"fields\": [{\"name\": \"attached_images\","
				+ " \"type\": \"PhotoPickerFieldView\", \"params\": [" + params + "]}], \"dialogs\": [{\"name\": \"edit_photo\", \"fields\":"
				+ " [{\"name\": \"remove\", \"type\": \"button\", \"title\": \"Remove\"}, {\"name\": \"edit\", \"type\": \"button\", \"title\": \"Edit\"}]}]}"));
		LinearLayout root = new LinearLayout(activity);
		// The picker is attached to a detached layout; attach sets the field's view, which is read
		// back next.
		PhotoPickerFieldView.Companion.attach(activity, root, screen.fields.get(0), 0, activity.navigator.controller);
		return (PhotoPickerFieldView) screen.fields.get(0).view;
	}

	@Test
	public void theLimitsTheValueAndTheEditDialogFollowTheField() throws Exception {
		MainActivity activity = App.start();
		// With a limit of 7 and the more-images option, the grid has rows of 3, 3 and 1 cells, and
		// rows after the first stay hidden until they are needed.
		PhotoPickerFieldView seven = build(activity, "{\"name\": \"photo_upload_limit\", \"text\": \"7\"}", "\"TDFieldOptionAllowMoreImages\"");
		LinearLayout rows = (LinearLayout) seven.getChildAt(0);
		assertEquals(3, rows.getChildCount());
		assertEquals(List.of(3, 3, 1), List.of(((LinearLayout) rows.getChildAt(0)).getChildCount(), ((LinearLayout) rows.getChildAt(1)).getChildCount(),
				((LinearLayout) rows.getChildAt(2)).getChildCount()));
		assertEquals(View.GONE, rows.getChildAt(1).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(2).getVisibility());
		// Without that option, the same limit of 7 gives one row of 3, and a title view comes
		// before the grid.
		LinearLayout three = (LinearLayout) build(activity, "{\"name\": \"photo_upload_limit\", \"text\": \"7\"}", "").getChildAt(1);
		assertEquals(List.of(3), List.of(((LinearLayout) three.getChildAt(0)).getChildCount()));
		assertEquals(1, three.getChildCount());

		PhotoPickerFieldView photos = build(activity, "{\"name\": \"photo_minimum_limit\", \"text\": \"2\"}", "\"TDFieldOptionDisableEdit\"");
		File file = new File(activity.getCacheDir(), "kept.png");
		// A real 8 by 8 PNG is written to the cache so that updatePhoto has a readable image file.
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		photos.updatePhoto(new AttachmentData(file.getPath(), null, "u1"), false, null);
		// Both updates share the uuid "u1", so the second replaces the first and only one photo,
		// described "Rash", remains.
		photos.updatePhoto(new AttachmentData(file.getPath(), "Rash", "u1"), false, null);
		// Setting a plain string does not clear the stored photos.
		photos.setFieldValue("x");
		List<?> sent = (List<?>) ((Map<?, ?>) photos.getFieldValue()).get("attached_images");
		assertEquals(1, sent.size());
		assertEquals("Rash", ((Map<?, ?>) sent.get(0)).get("description"));
		// The value normally leaves out the image path; buildFieldValue(true) adds it under
		// "image".
		assertFalse(((Map<?, ?>) sent.get(0)).containsKey("image"));
		assertEquals(file.getPath(), ((Map<?, ?>) ((List<?>) photos.buildFieldValue(true).get("attached_images")).get(0)).get("image"));
		// One photo against a minimum of 2 fails the check, and the error message gives the
		// minimum.
		assertFalse(photos.meetsMinimum());
		assertEquals("Provide at least 2 images.", photos.getFieldErrorMessage());

		picker(photos, 0, 0).performClick();
		// With editing disabled, tapping a filled cell opens a dialog offering only "Remove".
		assertEquals(List.of("Remove"), App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		// The dialog's labels record the index of the tapped photo, here 0.
		assertEquals(0, ((JSONObject) photos.getField().screen.dialogs.get(0).getFields().get(0).data.get("labels")).getInt("index"));
	}
}
