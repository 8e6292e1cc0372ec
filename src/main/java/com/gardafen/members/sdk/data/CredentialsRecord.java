/*
 * Persists login credentials and their tokens as one row through ActiveAndroid's Model.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

/**
 * Basic credentials saved at login.
 */
public class CredentialsRecord extends Model {
	public String user;
	public String password;
	public String refreshToken;
	public String twoFactorToken;
}
