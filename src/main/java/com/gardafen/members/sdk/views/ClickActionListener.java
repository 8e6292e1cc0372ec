/*
 * A single-method interface, so a lambda can implement it; it receives the clicked field.
 */
package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.FormField;

/**
 * Runs when the view of a field is clicked, in place of the field's own action (FormField.clickActionListener).
 */
public interface ClickActionListener {
	void onClick(FormField field);
}
