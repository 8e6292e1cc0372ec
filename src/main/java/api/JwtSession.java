/*
 * Holds the token read from a login response's "jwt_token", or null when the key is absent.
 */
package api;

import org.json.JSONObject;

/**
 * The JWT that a login response hands out.
 */
public class JwtSession {
	public String token;

	public JwtSession(JSONObject loginResponse) {
		token = loginResponse.optString("jwt_token", null);
	}
}
