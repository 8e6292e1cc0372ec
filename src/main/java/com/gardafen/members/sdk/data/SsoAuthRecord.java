/*
 * Stores the SSO authentication text as a single ActiveAndroid model row.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

/**
 * The SSO authentication (JSON text) that a login response hands out, sent back as a header.
 */
public class SsoAuthRecord extends Model {
	public String authentication;
}
