/*
 * Persists one auth data string as a row through ActiveAndroid's Model.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

/**
 * The auth data (JSON text) that a login response hands out, sent back as a header.
 */
public class AuthDataRecord extends Model {
	public String authData;
}
