/*
 * Holds the pins as one static array; the class cannot be instantiated.
 */
package form;

/**
 * The pins ("sha256/...") of the server's certificates, checked when certificate pinning is
 * enabled; this build talks to a server without TLS and pins none.
 */
public final class CertificatePins {
	public static final String[] PINS = {};

	private CertificatePins() {
	}
}
