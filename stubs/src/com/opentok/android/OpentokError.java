/*
 * OpenTok's ErrorCode has many more values than these five.
 */
package com.opentok.android;

/**
 * Stand-in for OpenTok's (Vonage Video) OpentokError: an error code, its message and the
 * exception behind it, if any.
 */
public class OpentokError {
	public enum ErrorCode { AuthorizationFailure, SessionStateFailed, SessionDisconnected, PublisherInternalError, SubscriberInternalError }

	private final ErrorCode errorCode;
	private final String message;
	private final Exception exception;

	public OpentokError(ErrorCode errorCode, String message, Exception exception) {
		this.errorCode = errorCode;
		this.message = message;
		this.exception = exception;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public Exception getException() {
		return exception;
	}
}
