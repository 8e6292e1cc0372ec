/*
 * No where, orderBy or limit here, unlike ActiveAndroid's From.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Records;

import java.util.List;

/**
 * Stand-in for ActiveAndroid's From clause (the ORM is not served): reads the rows of one table in
 * insertion order.
 */
public final class From {
	private final Class<? extends Model> table;

	From(Class<? extends Model> table) {
		this.table = table;
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		return (List<T>) Records.read(table, null);
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> T executeSingle() {
		List<T> rows = (List<T>) Records.read(table, "1");
		return rows.isEmpty() ? null : rows.get(0);
	}
}
