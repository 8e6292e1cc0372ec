/*
 * Mutable holder of one pharmacy's search data, filled field by field. Strings start empty rather
 * than null, so readers can use them unchecked.
 */
package com.gardafen.members.sdk.data;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

/**
 * A pharmacy of a pharmacy search, as StoreJsonParser reads it; lat/lng -1 means unknown.
 */
public class PharmacyStore {
	public JSONObject rawData = new JSONObject();
	public String storeName = "";
	public String addressLine1 = "";
	public String addressLine2 = "";
	public String city = "";
	public String state = "";
	public String zip = "";
	public String primaryPhone = "";
	public String pharmacy_id = "";
	public String erxVendorId = "";
	public String erxVendorCode = "";
	public String distance = "";
	public String isBranded = "";
	public double lat = -1;
	public double lng = -1;
	/**
	 * The field is final, so address text is appended into this one builder and the builder is
	 * never replaced.
	 */
	public final StringBuilder addressString = new StringBuilder();
	public Marker marker;
}
