package ui;

/**
 * What a host app reads from an intent that opens it.
 */
public class IntentData {
}
