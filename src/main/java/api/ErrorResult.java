/*
 * An immutable holder of a failed call's status code and message; toString prints both, for
 * example ErrorResult(404, Not found).
 */
package api;

/**
 * A failed call: the HTTP status (500 when there was none) and the server's message.
 */
public class ErrorResult {
	public final int code;
	public final String message;

	public ErrorResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "ErrorResult(" + code + ", " + message + ")";
	}
}
