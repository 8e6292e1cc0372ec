/*
 * Two categories, network and UI, with nothing beyond their names.
 */
package app.ui;

/**
 * Kinds of session events reported to BaseSdkHelper's hooks.
 */
public enum LogCategory {
	NETWORK,
	UI
}
