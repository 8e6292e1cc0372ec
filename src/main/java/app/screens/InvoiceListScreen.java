/*
 * Shows one row per entry of the "invoices" array found in "screen_data". Each row is titled by
 * the description of the invoice's first item and dated by that item's created_at, formatted for
 * the screen's time zone or else the device default. The rows are rebuilt each time the screen
 * resumes.
 */
package app.screens;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.AppUtils;
import messages.ListItem;

public final class InvoiceListScreen
    extends BaseListScreen
{
    /**
     * @return an array of json objects containing invoice data
     */
    @Override
    public JSONArray getDataArray()
    {
        JSONArray invoices = null;

        if (formScreen.data.containsKey("screen_data")) {
            final Object data = formScreen.data.get("screen_data");
            if (data instanceof JSONObject) {
                invoices = ((JSONObject)data).optJSONArray("invoices");
            }
        }

        return invoices;
    }

    /**
     * Creates {@link ListItem}s from received data
     */
    @Override
    public void populateItems()
    {
        // ensure that we received data
        if (dataArray == null) {
            // Returning before the clear leaves any previously built rows in place when no data
            // arrived.
            return;
        }

        listItems.clear();

        for (int i = 0; i < dataArray.length(); i++) {
            final JSONObject data = dataArray.optJSONObject(i);
            if (data != null) {
                final JSONArray invoiceItems = data.optJSONArray("invoice_items");
                // Invoices with no items, or whose first item is not an object, produce no row.
                if (invoiceItems == null || invoiceItems.length() == 0) {
                    continue;
                }
                final JSONObject invoiceItem = invoiceItems.optJSONObject(0);
                if (invoiceItem == null) {
                    continue;
                }
                final String name = invoiceItem.optString("description");

                // convert date
                String inputDate = invoiceItem.optString("created_at");
                String timezone = getTimeZoneId();
                // With no screen time zone, a new GregorianCalendar supplies the device's default
                // zone ID.
                if (timezone == null) {
                    final GregorianCalendar calendar = new GregorianCalendar();
                    timezone = calendar.getTimeZone().getID();
                }
                final String date = AppUtils.formatDateTime(timezone, inputDate);
                // The whole invoice object, not just its first item, is attached to the row.
                final ListItem listItem = new ListItem(name, date, data, this);
                listItems.add(listItem);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is refreshed only after the base class has finished resuming.
        refreshItems();
    }
}
