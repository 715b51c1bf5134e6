/*
 * Persists string key-value properties in a single SQLite table and serves them through the
 * PropertySource interface. getInstance creates one shared store. Its constructor opens the
 * database through AppContext.context, so that context must be set before the first call, and it
 * creates the table inside a transaction. Each read or write compiles a statement against the
 * `_properties` table, and setProperty chooses between insert and update by first calling
 * hasProperty.
 */
package com.campus.app.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.campus.app.core.AppContext;
import com.campus.app.properties.PropertySource;

public class PropertyStore extends PropertySource {

	private static PropertyStore instance = null;

	public static synchronized PropertyStore getInstance() {
		if (instance == null) instance = new PropertyStore();
		return instance;
	}

	private PropertyDbHelper helper = null;

	private PropertyStore() {
		helper = new PropertyDbHelper(AppContext.context.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			createTable(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static void createTable(SQLiteDatabase db) {
		// The _key column has no unique constraint, so a key stays in a single row only because
		// setProperty updates existing keys instead of inserting new rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS `_properties` (`_id` INTEGER PRIMARY KEY, `_key` TEXT,`_value` TEXT)");
	}

	@Override
	public String getProperty(String key) {
		if (key != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				SQLiteStatement stmt = db.compileStatement("SELECT `_value` FROM `_properties` WHERE `_key`=?");
				stmt.bindString(1, key);
				// simpleQueryForString reads the first column of the first row and throws
				// SQLiteDoneException when no row matches, which is mapped to null.
				return stmt.simpleQueryForString();
			} catch (SQLiteDoneException err) {
				return null;
			}catch (Exception ex) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
			}
		}
		return null;
	}

	/**
	 * Synchronized so that, across callers of this method, the hasProperty check and the insert or
	 * update that follows run as one step. A null value deletes the key, and a null key does
	 * nothing.
	 */
	@Override
	public synchronized void setProperty(String key, String value) {
		if (key != null) {
			if (value == null) removeProperty(key);
			else {
				if (!hasProperty(key)) {
					SQLiteDatabase db = helper.getWritableDatabase();
					try {
						SQLiteStatement stmt = db.compileStatement("INSERT INTO `_properties` VALUES (NULL,?,?)");
						stmt.bindString(1, key);
						stmt.bindString(2, value);
						stmt.executeInsert();
					} catch (Exception err) {
						com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(err);
					}
				} else {
					SQLiteDatabase db = helper.getWritableDatabase();
					try {
						SQLiteStatement stmt = db.compileStatement("UPDATE `_properties` SET `_value`=? WHERE `_key`=?");
						stmt.bindString(1, value);
						stmt.bindString(2, key);
						stmt.execute();
					} catch (Exception err) {
						com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(err);
					}
				}
			}
		}
	}

	/**
	 * True only when a row with the key exists; both no match and any other error give false.
	 */
	public boolean hasProperty(String key) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			SQLiteStatement stmt = db.compileStatement("SELECT `_id` FROM `_properties` WHERE `_key`=?");
			stmt.bindString(1, key);
			if (stmt.simpleQueryForString() != null) return true;
		} catch (SQLiteDoneException err) {
			return false;
		}catch (Exception ex) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
		return false;
	}

	public void removeProperty(String key) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			SQLiteStatement stmt = db.compileStatement("DELETE FROM `_properties` WHERE `_key`=?");
			stmt.bindString(1, key);
			stmt.execute();
		} catch (Exception err) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(err);
		}
	}

	private class PropertyDbHelper extends SQLiteOpenHelper {
		PropertyDbHelper(Context context) {
			// Database version 3: when the stored version is older, onUpgrade drops and recreates
			// the table, so every stored property is lost.
			super(context, "dubproperties.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			PropertyStore.createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS `_properties`");
			PropertyStore.createTable(db);
		}
	}
}
