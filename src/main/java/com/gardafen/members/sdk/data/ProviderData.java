/*
 * Mutable holder of one provider, filled field by field. Text fields start empty, the untyped id
 * fields start null and take whatever value is assigned, and isPrimary starts false.
 */
package com.gardafen.members.sdk.data;

import java.util.LinkedList;

/**
 * A provider of the member as the provider screens show it (ProviderSearchScreen.toProviderData):
 * names, specialities, phone and fax (formatted, with extension and server id), and whether the
 * provider is the member's primary one.
 */
public class ProviderData {
	public Object providerId;
	public Object memberProviderRelationId;
	public Object primarySpecialityID;
	public String fullName = "";
	public String firstName = "";
	public String lastName = "";
	public String speciality = "";
	/**
	 * The list is final, so specialities are added into it rather than the list being replaced.
	 */
	public final LinkedList<Speciality> specialities = new LinkedList<>();
	public String formattedPhoneNumber = "";
	public String extensionPhoneNumber = "";
	public String phoneNumberID = "";
	public String formattedFaxNumber = "";
	public String extensionFaxNumber = "";
	public String faxNumberID = "";
	public boolean isPrimary;

	/**
	 * Immutable wrapper around a single speciality name.
	 */
	public static class Speciality {
		private final String specialtyName;

		public Speciality(String specialtyName) {
			this.specialtyName = specialtyName;
		}

		public String getSpecialtyName() {
			return specialtyName;
		}
	}
}
