package m8;

/**
 * Stand-in for Google Play services' Task (renamed as the app calls it): already complete when it
 * is handed out, so a listener runs at once.
 */
public final class l_2 {
	private final boolean successful;
	private final Object result;

	public l_2(boolean successful, Object result) {
		this.successful = successful;
		this.result = result;
	}

	/** addOnCompleteListener */
	public l_2 c(OnCompleteListener listener) {
		listener.onComplete(this);
		return this;
	}

	/** isSuccessful */
	public boolean s() {
		return successful;
	}

	/** getResult */
	public Object o() {
		return result;
	}

	public interface OnCompleteListener {
		void onComplete(l_2 task);
	}
}
