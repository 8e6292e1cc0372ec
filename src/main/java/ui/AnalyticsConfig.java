package ui;

/**
 * Analytics settings that a host app may hand to the SDK.
 */
public class AnalyticsConfig {
}
