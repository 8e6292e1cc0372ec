package com.gardafen.members.sdk.data;

/**
 * The signed-in user's settings.
 */
public class UserPreferences {
}
