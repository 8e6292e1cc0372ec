/*
 * Tests FilterScreen as a modal. It shows served filters (an accepts_video switch and one row of
 * options), gathers the choices and hands them to whatever PayloadListener is set as
 * formScreen.modalDelegate before closing. Saving passes a map such as accepts_video=Y and
 * lang=[English]; reset, after two confirmations, passes null. The tests replace the delegate with
 * a lambda that records each payload.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.SwitchCellView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RobolectricTestRunner;

import api.ApiRequest;
import app.ui.FieldView;
import app.ui.PayloadListener;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class FilterScreenTest {
    @Test
    public void savingHandsTheSelectionsToTheOpenerAndClosesTheModal() throws Exception {
        MainActivity activity = App.start();
        // Here the screen opens in the modal navigator, so its controller is read from
        // modalNavigator().
        activity.navigator.openScreen(false, true, "Filter");
        FilterScreen screen = (FilterScreen) activity.navigator.modalNavigator().controller;
        ArrayList<HashMap> payloads = new ArrayList<>();
        screen.formScreen.modalDelegate = (PayloadListener) (s, payload) -> payloads.add(payload);
        assertTrue(((SwitchCellView) screen.fieldViews.get("accepts_video")).isChecked());
        // Nothing has been selected before, yet accepts_video starts checked.
        assertFalse(((JSONObject) screen.formScreen.data.get("screen_data")).has("selected_filters"));
        assertEquals(1, screen.filterRows.size());
        // Options are keyed by codes such as "en". The request body carries codes, while the saved
        // payload carries names such as "English".
        screen.filterRows.get(0).filterRowView.filterOptionViews.get("en").performClick();

        ApiRequest request = new ApiRequest();
        screen.addFilterOptions(request);
        assertEquals(Arrays.asList("en"), request.body.get("filter_options"));

        ((FieldView) screen.fieldViews.get("saveButton")).getField().clickActionListener.onClick(null);
        assertEquals(1, payloads.size());
        assertEquals("Y", payloads.get(0).get("accepts_video"));
        assertEquals(Arrays.asList("English"), payloads.get(0).get("lang"));
        assertNull(activity.navigator.modalNavigator());
    }

    @Test
    public void theServedFilterOpensTheSameEachTime() {
        MainActivity activity = App.start();
        // Opening, backing out and opening again shows the switch checked both times, so closing
        // leaves no changed state behind.
        for (int i = 0; i < 2; i++) {
            activity.navigator.openScreen(false, true, "Filter");
            assertTrue(((SwitchCellView) activity.navigator.modalNavigator().controller.fieldViews.get("accepts_video")).isChecked());
            activity.onBackPressed();
        }
    }

    @Test
    public void resetAsksTwiceThenHandsNoFiltersToTheOpener() throws Exception {
        MainActivity activity = App.start();
        activity.navigator.openScreen(false, true, "Filter");
        FilterScreen screen = (FilterScreen) activity.navigator.modalNavigator().controller;
        ArrayList<HashMap> payloads = new ArrayList<>();
        screen.formScreen.modalDelegate = (PayloadListener) (s, payload) -> payloads.add(payload);

        ((FieldView) screen.fieldViews.get("resetButton")).getField().clickActionListener.onClick(null);
        android.view.View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<android.view.View> found = new ArrayList<>();
        ask.findViewsWithText(found, "Reset", android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed reset runs through the main looper, so the looper is drained before the
        // payloads are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, payloads.size());
        // A null payload tells the opener to drop all filters; the list screen's params then end
        // empty.
        assertNull(payloads.get(0));
        assertNull(activity.navigator.modalNavigator());
    }
}
