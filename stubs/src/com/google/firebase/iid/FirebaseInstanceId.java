/*
 * setToken exists only here, not in Firebase.
 */
package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id (it needs Google's servers): a device without Firebase set up
 * has no token, so getToken() answers null until the host hands one in.
 */
public final class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
