/*
 * No column list or distinct here, unlike ActiveAndroid's Select.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid's Select query (the ORM is not served).
 */
public final class Select {
	public From from(Class<? extends Model> table) {
		return new From(table);
	}
}
