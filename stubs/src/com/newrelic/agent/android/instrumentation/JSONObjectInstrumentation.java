package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

/**
 * Stand-in for New Relic's JSON instrumentation (the agent is not served): no timing, plain text.
 */
public final class JSONObjectInstrumentation {
	private JSONObjectInstrumentation() {
	}

	public static String toString(JSONObject json) {
		return json.toString();
	}
}
