package app.screens;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONObject;

import app.ui.TdLog;
import screens.ScreenController;

public final class OnDemandConsultScreen extends ScreenController {
    @Override
    public void handleAction(final FieldAction action, final FormField field) {
        // The base action always runs first, and the consult start follows it.
        super.handleAction(action, field);

        JSONObject data = null;
        if(this.formScreen.action != null) {
            data = this.formScreen.action.data;
        }
        String cid = null;
        if(data != null) {
            cid = data.optString("start_onDemand_consult_id", null);
        }
        TdLog.logInfo(this, "handleAction, cid: " + cid);
        // cid stays null when the screen action has no data or no consult id, and then no consult
        // starts.
        if(cid == null) {
            return;
        }

        activity.startOnDemandConsult(cid);
    }

}
