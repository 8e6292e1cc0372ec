/*
 * An image button showing the send icon that starts disabled and stays so until it is enabled from
 * outside.
 */
package com.gardafen.members.sdk.views.chat;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageButton;

import form.DrawableRes;

/**
 * A chat's own send button (ChatInputView.setCustomSubmitButton): enabled only while there is
 * text to send.
 */
public class ChatSendButton extends AppCompatImageButton {
	public ChatSendButton(Context context) {
		super(context);
		setImageResource(DrawableRes.sendIcon);
		// There is no text to send yet.
		setEnabled(false);
	}
}
