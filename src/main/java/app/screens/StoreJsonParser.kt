/*
 * Builds a PharmacyStore from one store's JSON object, keeping the raw object and copying flat
 * keys, some with a pipe in the name, into its fields.
 */
package app.screens

import app.util.appendSafely
import com.gardafen.members.sdk.data.PharmacyStore
import json.JsonParser
import org.json.JSONObject

object StoreJsonParser : JsonParser<PharmacyStore> {
    override fun fromJson(rawData: JSONObject): PharmacyStore =
        PharmacyStore().apply {
            this.rawData = rawData
            this.storeName = rawData.optString("StoreName")
            this.addressLine1 = rawData.optString("Address|AddressLine1")
            this.addressLine2 = rawData.optString("Address|AddressLine2")
            this.state = rawData.optString("Address|State")
            this.zip = rawData.optString("Address|ZipCode")
            this.primaryPhone = rawData.optString("PrimaryPhone")
            this.pharmacy_id = rawData.optString("id")
            this.erxVendorId = rawData.optString("erx_vendor_id")
            this.erxVendorCode = rawData.optString("erx_vendor_code")
            this.distance = rawData.optString("distance")
            this.city = rawData.optString("Address|City")
            this.isBranded = rawData.optString("isBranded")
            // Coordinates arrive as text; missing or non-numeric values keep the store's existing
            // lat and lng, while "40.5" becomes 40.5.
            this.lat = rawData.optString("Address|Latitude").toDoubleOrNull() ?: lat
            this.lng = rawData.optString("Address|Longitude").toDoubleOrNull() ?: lng
            // Only build the address text when at least one part of it is present
            if (
                addressLine1.isNotEmpty() || city.isNotEmpty()
                || state.isNotEmpty()|| zip.isNotEmpty()
            ) {
                // Parts are joined as they are, so line1 "1 Main", an empty city, state "NY" and
                // zip "10001" give "1 Main , NY 10001".
                addressString.appendSafely(
                    "$addressLine1 ${city}, $state $zip"
                )
            }
        }

}
