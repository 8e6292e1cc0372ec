package com.gardafen.members;

/**
 * Stand-in for the host app's activity, which the SDK opens by name from a notice (the chat's
 * background message): the host app runs the SDK's MainActivity as its own.
 */
public class AppMainActivity extends com.gardafen.members.sdk.MainActivity {
}
