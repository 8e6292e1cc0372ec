/*
 * ActiveAndroid takes table and column names from @Table and @Column and stores many field types;
 * here annotations are ignored and other field types are never saved.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's Model (the ORM is not served): a record is a row of a table named
 * after its class, with one text column per public String field. save() inserts or updates it.
 */
public abstract class Model {
	private Long id;

	public Long getId() {
		return id;
	}

	public final void save() {
		SQLiteDatabase db = ActiveAndroid.database();
		ContentValues values = new ContentValues();
		for (Field f : columns(getClass())) {
			try {
				values.put(f.getName(), (String) f.get(this));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		String table = table(getClass());
		if (id == null) {
			id = db.insert(table, null, values);
		} else {
			db.update(table, values, "Id = ?", new String[]{String.valueOf(id)});
		}
	}

	public final void delete() {
		if (id != null) {
			ActiveAndroid.database().delete(table(getClass()), "Id = ?", new String[]{String.valueOf(id)});
			id = null;
		}
	}

	static String table(Class<?> type) {
		String table = type.getSimpleName();
		ActiveAndroid.createTable(table, columns(type));
		return table;
	}

	static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field f : type.getFields()) {
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
				fields.add(f);
			}
		}
		return fields;
	}

	static <T extends Model> List<T> read(Class<T> type, String where, String[] args, String limit) {
		List<T> result = new ArrayList<>();
		try (Cursor c = ActiveAndroid.database().query(table(type), null, where, args, null, null, "Id", limit)) {
			while (c.moveToNext()) {
				T item = type.getDeclaredConstructor().newInstance();
				((Model) item).id = c.getLong(c.getColumnIndexOrThrow("Id"));
				for (Field f : columns(type)) {
					f.set(item, c.getString(c.getColumnIndexOrThrow(f.getName())));
				}
				result.add(item);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
