/*
 * Listeners run inline here; Play services posts them.
 */
package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (Play services do not run here): already complete when
 * it is handed out, so a listener runs at once.
 */
public final class Task<TResult> {
	private final boolean successful;
	private final TResult result;

	public Task(boolean successful, TResult result) {
		this.successful = successful;
		this.result = result;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public TResult getResult() {
		return result;
	}
}
