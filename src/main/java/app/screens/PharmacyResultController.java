/*
 * Shows a pharmacy search result as a form screen. Loading builds views for every field not marked
 * TDFieldOptionIgnore. When the screen data holds a PharmacyStore under pharmacy_data, it also
 * inflates a result row with name, address, distance and 24-hour or mail-order badges, and places
 * that row above the field views. The store's raw data becomes the screen action's data, and fonts
 * and the badge are reapplied on every resume.
 */
package app.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.views.RetryButton;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.ui.FontProvider;

import form.Dimens;
import form.LayoutIds;
import form.ViewIds;

import screens.ScreenController;

public final class PharmacyResultController extends ScreenController
{
    public RetryButton selectButton;
    private TextView storeNameView;
    private TextView addressView;
    private TextView distanceView;
    private TagLabel tagLabel;

    @Override
    public void onScreenLoaded(FormScreen screen)
    {
        // The base onScreenLoaded is not called; the screen is stored here and each field view is
        // appended at the end of the container.
        formScreen = screen;
        for (FormField field : screen.fields) {
            if (!field.params.contains("TDFieldOptionIgnore")) {
                addDefaultFieldView(container, container.getChildCount(), field);
            }
        }

        View selectButtonView = fieldViews.get("selectButton");
        if (selectButtonView != null && selectButtonView instanceof RetryButton) {
            // selectButton stays null unless the selectButton view is a RetryButton.
            selectButton = (RetryButton)selectButtonView;
        }

        Object pharmacyData = screen.data.get("pharmacy_data");
        if (pharmacyData != null) {
            // The cast requires the pharmacy_data entry to be a PharmacyStore.
            PharmacyStore store = (PharmacyStore)pharmacyData;
            screen.action = new FieldAction(); // create empty action
            screen.action.data = store.rawData;

            // bind values to views
            LayoutInflater inflater = activity.getLayoutInflater();
            View itemView = inflater.inflate(LayoutIds.PHARMACY_RESULT_ITEM, null);
            storeNameView = itemView.findViewById(ViewIds.STORE_NAME);
            if (storeNameView != null) {
                storeNameView.setText(store.storeName);
            }

            addressView = itemView.findViewById(ViewIds.ADDRESS);
            if (addressView != null) {
                addressView.setText(store.addressString);
            }

            distanceView = itemView.findViewById(ViewIds.DISTANCE);
            if (distanceView != null) {
                // A distance that is empty or the literal text "null" leaves the distance view
                // blank.
                if (!store.distance.isEmpty() && !store.distance.equals("null")) {
                    distanceView.setText(DropDownView.formatDistance(store.distance));
                }
            }

            // hide divider
            View divider = itemView.findViewById(ViewIds.DIVIDER);
            if (divider != null) {
                // INVISIBLE keeps the divider's space in the row, unlike GONE.
                divider.setVisibility(View.INVISIBLE);
            }

            // create badge(s) for 24h and mail-order
            boolean twentyFourHours = store.rawData.optString("twenty_four_hour_flg").equals("Y");
            boolean mailOrder = store.rawData.optString("mail_order_flg").equals("Y");
            tagLabel = TableRow.createRow(itemView, twentyFourHours, screen.barColor, mailOrder);

            // insert into layout
            container.addView(itemView, 0);
        }

        // Five density-independent pixels upward pull the first item up; for example, density 2.0
        // gives -10 pixels.
        int paddingTop = -Math.round(5.0F * GardafenSdk.displayDensity); // negative top padding for the first item
        int paddingBottom = activity.getResources().getDimensionPixelSize(Dimens.BOTTOM_PADDING);
        container.setPadding(0, paddingTop, 0, paddingBottom);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // These views and the badge exist only when pharmacy_data was present, which is why each
        // one is null-checked.
        if (storeNameView != null) {
            FontHelper.setFont(storeNameView, FontProvider.heading());
        }

        if (addressView != null) {
            FontHelper.setFont(addressView, FontProvider.regular());
        }

        if (distanceView != null) {
            FontHelper.setFont(distanceView, FontProvider.caption());
        }

        if (tagLabel != null) {
            tagLabel.update();
        }
    }
}
