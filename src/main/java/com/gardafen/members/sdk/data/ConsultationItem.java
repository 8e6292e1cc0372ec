/*
 * Carries the display fields of one past consultation alongside its raw JSON.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

/**
 * One past consultation as a list shows it.
 */
public class ConsultationItem {
	public JSONObject rawData;
	public String specialtyName;
	public String doctorsSpecialty;
	public String doctorsName;
	public String patientName;
	public boolean hasExcuse;
	/**
	 * Final, so its text is appended to rather than replaced.
	 */
	public final SpannableStringBuilder diagnosis = new SpannableStringBuilder();
	public String formattedDate;
	public String rxPrescribed = "";
}
