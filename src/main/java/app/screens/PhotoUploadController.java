/*
 * Runs a photo upload screen. The add-image button opens a FilePicker configured from that field's
 * params. A picked photo opens the PhotoModal screen as a child PhotoUploadScreen that carries the
 * photo, this controller and the member_id. A JSON response on the attachment callback closes this
 * screen and shows ImageUploadComplete.
 */
package app.screens;

import android.view.View;

import app.ui.AttachmentUtils;
import app.ui.FieldView;
import app.ui.FilePicker;
import app.ui.AppLog;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.AttachmentData;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONObject;

import screens.ScreenController;
import screens.Navigator;

public final class PhotoUploadController extends ScreenController implements AttachmentUtils.JsonCallback
{
    private void openPhotoModal(AttachmentData photo)
    {
        final String screenName = "PhotoModal";
        // Nothing happens when no screen named PhotoModal can be found.
        final FormScreen photoFormScreen =  GardafenSdk.eventBus.getScreenByName(screenName);
        if (photoFormScreen == null) {
            return;
        }

        photoFormScreen.data.put("photo_data", photo);
        // This controller is stored so the modal screen can reach it through its data.
        photoFormScreen.data.put("photo_modal_action_data", this);

        PhotoUploadScreen photoScreen = new PhotoUploadScreen();
        photoScreen.formScreen = photoFormScreen;
        photoFormScreen.barColor = formScreen.barColor;
        photoScreen.parentController = this;
        photoFormScreen.params = formScreen.params;

        // buildRequest is called again for each use of member_id.
        if (this.buildRequest().params.containsKey("member_id")) {
            AppLog.logInfo(this, "adding, member_id to params: " + this.buildRequest().params.get("member_id"));
            photoScreen.request.params.put("member_id", this.buildRequest().params.get("member_id"));
        }

        if (activity != null) {
            final Navigator nav = activity.navigator;
            // A nested navigator on the current controller is preferred; otherwise the activity's
            // own navigator takes the screen.
            if (nav.controller != null && nav.controller.navigator != null) {
                nav.controller.navigator.pushScreen(photoScreen, true);
            } else {
                nav.pushScreen(photoScreen, true);
            }
        }
    }

    private void showUploadCompleteScreen()
    {
        final String uploadCompleteScreenName = "ImageUploadComplete";
        ScreenController uploadCompleteScreen = FormScreen.loadScreenByName(activity, uploadCompleteScreenName);
        if (uploadCompleteScreen == null) {
            AppLog.logError(this, "showUploadCompleteScreen error: " + uploadCompleteScreenName + " not found");
            // When the completion screen is missing, this screen is still closed.
            activity.onBackPressed();
            return;
        }

        // The back press comes first, so the completion screen is pushed only after this screen
        // has been popped.
        activity.onBackPressed();
        navigator.pushScreen(uploadCompleteScreen, true);
    }

    @Override
    public void onScreenLoaded(FormScreen screen)
    {
        super.onScreenLoaded(screen);
        // A new picker is made on each load, and its callback opens the modal for the chosen
        // photo.
        filePicker = new FilePicker(activity, this::openPhotoModal);

        final View addImageButton = fieldViews.get("addImageButton");
        if (addImageButton instanceof FieldView) {
            final FormField field = ((FieldView)addImageButton).getField();
            field.clickActionListener = tapped -> onAddImageClicked(field, tapped);
        }
    }

    private void onAddImageClicked(FormField field, FormField tapped)
    {
        showPhotoPickerOptions(field);
    }

    private void showPhotoPickerOptions(FormField field)
    {
        // Two params choose the system file picker and hide the camera and library options.
        boolean openSystemFilePicker = field.params.contains("TDFieldOptionShowFilePicker");
        boolean suppressCameraAndLibraryOptions = field.params.contains("TDFieldOptionSuppressPhotoOptions");
        filePicker.configure(openSystemFilePicker, suppressCameraAndLibraryOptions);
    }

    @Override
    public void onResponse(JSONObject json)
    {
        showUploadCompleteScreen();
    }
}
