/*
 * Persists the access and refresh token pair as one ActiveAndroid model row.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

/**
 * OAuth tokens saved at login.
 */
public class OAuthTokenRecord extends Model {
	public String accessToken;
	public String refreshToken;
}
