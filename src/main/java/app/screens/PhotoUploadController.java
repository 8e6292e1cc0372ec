package app.screens;

import android.view.View;

import app.ui.AttachmentUtils;
import app.ui.FieldView;
import app.ui.FilePicker;
import ui.AppLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.AttachmentData;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONObject;

import screens.ScreenController;
import screens.ScreenNavigator;

public final class PhotoUploadController extends ScreenController implements AttachmentUtils.JsonCallback
{
    private void openPhotoModal(AttachmentData photo)
    {
        // If "PhotoModal" is not found on the event bus, the picked photo is not shown.
        final String screenName = "PhotoModal";
        final FormScreen photoScreenImpl =  SdkCore.eventBus.findScreen(screenName);
        if (photoScreenImpl == null) {
            return;
        }

        photoScreenImpl.data.put("photo_data", photo);
        // This controller is a JsonCallback; its onResponse opens the completion screen.
        photoScreenImpl.data.put("photo_modal_action_data", this);

        PhotoUploadScreen photoScreen = new PhotoUploadScreen();
        photoScreen.formScreen = photoScreenImpl;
        photoScreenImpl.barColor = formScreen.barColor;
        photoScreen.parentController = this;
        photoScreenImpl.params = formScreen.params;

        // member_id is copied from this screen's request so the photo screen's form data carries
        // it.
        if (this.buildRequest().values.containsKey("member_id")) {
            AppLog.logInfo(this, "adding, member_id to params: " + this.buildRequest().values.get("member_id"));
            photoScreen.formData.values.put("member_id", this.buildRequest().values.get("member_id"));
        }

        if (activity != null) {
            final ScreenNavigator nav = activity.activityNavigator;
            // The screen is pushed on the current screen's own navigator when one exists, and on
            // the activity navigator otherwise.
            if (nav.currentScreen != null && nav.currentScreen.navigator != null) {
                nav.currentScreen.navigator.pushScreen(photoScreen, null);
            } else {
                nav.pushScreen(photoScreen, null);
            }
        }
    }

    private void showUploadCompleteScreen()
    {
        final String uploadCompleteScreenName = "ImageUploadComplete";
        ScreenController uploadCompleteScreen = FormScreen.loadScreenByName(hostActivity, uploadCompleteScreenName);
        if (uploadCompleteScreen == null) {
            AppLog.logError(this, "showUploadCompleteScreen error: " + uploadCompleteScreenName + " not found");
            // The current screen is closed even when the completion screen is missing.
            hostActivity.onBackPressed();
            return;
        }

        // Going back first closes this screen before the completion screen is shown.
        hostActivity.onBackPressed();
        navigator.showScreen(uploadCompleteScreen, true);
    }

    @Override
    public void onScreenLoaded(FormScreen screen)
    {
        super.onScreenLoaded(screen);
        // The picker hands the chosen attachment to openPhotoModal.
        photoPicker = new FilePicker(activity, this::openPhotoModal);

        final View addImageButton = fieldViews.get("addImageButton");
        if (addImageButton instanceof FieldView) {
            final FormField field = ((FieldView)addImageButton).getField();
            field.clickActionListener = e -> onAddImageClicked(field, e);
        }
    }

    private void onAddImageClicked(FormField field, FormField e)
    {
        showPhotoPickerOptions(field);
    }

    private void showPhotoPickerOptions(FormField field)
    {
        // Field params choose whether the system file picker opens and whether camera and library
        // options are hidden.
        boolean openSystemFilePicker = field.params.contains("TDFieldOptionShowFilePicker");
        boolean suppressCameraAndLibraryOptions = field.params.contains("TDFieldOptionSuppressPhotoOptions");
        photoPicker.configure(openSystemFilePicker, suppressCameraAndLibraryOptions);
    }

    @Override
    public void onResponse(JSONObject json)
    {
        showUploadCompleteScreen();
    }
}
