package com.opentok.android;

import android.content.Context;

/**
 * Stand-in for OpenTok's (Vonage Video) Subscriber: the default subscriber of a stream.
 */
public class Subscriber extends SubscriberKit {
	public Subscriber(Context context, Stream stream) {
		super(context, stream);
	}
}
