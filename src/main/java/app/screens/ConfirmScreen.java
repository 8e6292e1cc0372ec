package app.screens;

import api.ApiRequest;
import api.ResponseEvent;
import app.ui.AppUtils;
import screens.ScreenController;

/**
 * This class contains app specific callbacks of the confirm screen.
 */
public final class ConfirmScreen extends ScreenController {
    /**
     * This method is called whenever a request is submitted from this screen
     *
     * @return the request to be submitted to api
     */
    @Override
    public ApiRequest buildFormData()
    {
        // Passes a null prefix, unlike the field-path prefixes the phone and fax screens use.
        return AppUtils.normalizeRequest(
            super.buildFormData(),
            null
        );
    }

    /**
     * This method is called after a form response has been received
     *
     * @param response the server response
     */
    @Override
    public void onContinue(ResponseEvent response)
    {
        super.continueWith(response, new ScreenController.Callback() {
            @Override
            public void execute() {
                // Runs as the continuation, so the next screen opens only after the base handling
                // of the response.
                navigator.openScreen(true, false, null);
            }
        });
    }
}
