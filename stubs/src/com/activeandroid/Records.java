package com.activeandroid;

import java.util.List;

/**
 * Stand-in helper: gives the query package access to Model's rows.
 */
public final class Records {
	private Records() {
	}

	public static <T extends Model> List<T> read(Class<T> type, String limit) {
		return Model.read(type, null, null, limit);
	}
}
