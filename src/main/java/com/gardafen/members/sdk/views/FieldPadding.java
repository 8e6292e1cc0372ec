/*
 * Four public side values that start at 0; the JSON constructor fills them, and a missing key or a
 * null object leaves 0.
 */
package com.gardafen.members.sdk.views;

import org.json.JSONObject;

/**
 * The padding of a field in dp, as the screen definition gives it ("padding": {"left", "top", "right", "bottom"}).
 */
public class FieldPadding {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public FieldPadding() {
	}

	public FieldPadding(JSONObject json) {
		if (json != null) {
			left = json.optInt("left");
			top = json.optInt("top");
			right = json.optInt("right");
			bottom = json.optInt("bottom");
		}
	}
}
