/*
 * ActiveAndroid builds every annotated model's table with the database; here each class's table,
 * all TEXT columns, appears on first use.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for ActiveAndroid's entry point (the ORM is not served): initialize opens the app's
 * database, where each Model class gets its own table on first use.
 */
public final class ActiveAndroid {
	private static SQLiteDatabase database;
	private static final Set<String> tables = new HashSet<>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		if (database == null || !database.isOpen()) {
			database = context.openOrCreateDatabase("active_android.db", Context.MODE_PRIVATE, null);
			tables.clear();
		}
	}

	static synchronized SQLiteDatabase database() {
		if (database == null) {
			throw new IllegalStateException("ActiveAndroid.initialize was not called");
		}
		return database;
	}

	static synchronized void createTable(String table, List<Field> columns) {
		if (!tables.add(table)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns) {
			sql.append(", ").append(f.getName()).append(" TEXT");
		}
		database().execSQL(sql.append(")").toString());
	}
}
