/*
 * Runs raw SQL against a SQLite file and copies the result into caller-owned maps keyed by column
 * name. Each public query resolves the file name to a location, builds a new DatabaseOpenHelper
 * for it, opens the database, reads the rows and closes the database in a finally block. The
 * shared instance exists only after init, so getInstance returns null until then. On API 11 and
 * later column types come from Cursor.getType; on older versions they are read from the cursor's
 * CursorWindow.
 */
package com.ixlalix.util;

import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ixlalix.IdLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseUtil {
	private static DatabaseUtil instance;
	private String TAG = "DatabaseUtil";
	private Context context = null;
	private DatabaseUtil() {
	}

	private DatabaseUtil(Context context) {
		this.context = context;
	}

	public static DatabaseUtil getInstance() {
		return instance;
	}

	public static void init(Context res) {
		// Only the first call creates the instance; later calls with another context are ignored,
		// so the first context is used by every query.
		if (instance == null) {
			instance = new DatabaseUtil(res);
		}
	}

	public void query(String file, String query,
			final ArrayList<HashMap<Object, Object>> list) {
		query(file, query, null, list);
	}

	/**
	 * The same, with the query's ? placeholders bound to args.
	 */
	public void query(String file, String query, String[] args,
			final ArrayList<HashMap<Object, Object>> list) {
		// The helper is built anew on each call and not cached; its constructor only records the
		// name, and the database is opened inside helper.query.
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context, resolveDatabasePath(file));
		helper.query(file, query, args, list);
	}

	public void queryOnce(String file, String query,
			final HashMap<Object, Object> list) {
		queryOnce(file, query, null, list);
	}

	/**
	 * The same, with the query's ? placeholders bound to args.
	 */
	public void queryOnce(String file, String query, String[] args,
			final HashMap<Object, Object> list) {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context, resolveDatabasePath(file));
		helper.queryOnce(file, query, args, list);
	}
	
	/*
	 * Strips the "_suffix" part of the name; if the database is not in the
	 * app's private databases folder, the external files path is used.
	 */
	private String resolveDatabasePath(String filename) {
		String packageName = context.getPackageName();
		// With no dot, the part kept after the cut is empty, so "cache_v2" becomes "cache".
		int dotindex = filename.indexOf(".");
		if (dotindex < 0) {
			dotindex = filename.length();
		}
		int underscoreIndex = filename.indexOf("_");
		// Everything from the first underscore up to the first dot is dropped and the extension
		// kept, e.g. "content_v2.db" gives "content" + ".db" = "content.db".
		if(filename.contains("_")){
			filename = filename.substring(0, underscoreIndex)+ filename.substring(dotindex, filename.length());
		}
		// A file that already exists in the app's databases folder is returned as the bare name,
		// which SQLiteOpenHelper resolves against that folder.
		File db = context.getDatabasePath(filename);
		boolean available = db.exists();
		if (available) {
			return filename;
		}

		// Otherwise the absolute path Android/data/<package>/files/<name> under external storage
		// is returned, without checking that it exists.
		File directory = Environment.getExternalStorageDirectory();
		db = new File(directory.getAbsolutePath() + "/Android/data/" + packageName
				+ "/files/" + filename);
		return db.getAbsolutePath();
	}
	
	private class DatabaseOpenHelper extends SQLiteOpenHelper {
		public DatabaseOpenHelper(Context context, String databaseName) {
			// Version 1 with empty onCreate and onUpgrade: the helper only opens files and creates
			// or migrates no tables.
			super(context, databaseName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		public void queryOnce(String file, String query, String[] args,
				HashMap<Object, Object> list) {
			SQLiteDatabase database = null;
			try {
				// If the helper cannot open the database, the fallback opens the caller's original
				// file argument read-only, not the resolved path.
				database = this.getReadableDatabase();
			} catch (Exception e) {
				try {
					database = SQLiteDatabase.openDatabase(file, null,
							SQLiteDatabase.OPEN_READONLY);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// If nothing could be opened, the map is left unchanged and the caller gets no signal.
			if (database == null) {
				return;
			}

			Cursor cursor;
			try {
				cursor = database.rawQuery(query, args);
				if (cursor != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// Only the first row is read; further rows are ignored, and with no rows
						// the map stays as it was passed.
						if (cursor.moveToFirst()) {
							insertNode(cursor, list);
						}
					} else {
						if (cursor.moveToFirst()) {
							insertNodeWrapper(cursor, list);
						}
					}
					cursor.close();
				}
			} catch (Exception e) {
				Log.e(TAG,"DatabasUtil exception " + e.getLocalizedMessage());
			} finally {
				database.close();
			}
		}

		public void query(String file, String query, String[] args,
				ArrayList<HashMap<Object, Object>> list) {
			SQLiteDatabase database = null;
			try {
				database = this.getReadableDatabase();
			} catch (Exception e) {
				try {
					database = SQLiteDatabase.openDatabase(file, null,
							SQLiteDatabase.OPEN_READONLY);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			if (database != null) {
				// A closed database is only logged; the query still runs, and any failure is
				// caught and logged below.
				if (!database.isOpen()) {
					IdLog.e(TAG,"DatabasUtil not open ");
				}
				try {
					Cursor cursor = database.rawQuery(query, args);
					if (cursor != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							if (cursor.moveToFirst()) {
								do {
									// Each row gets its own map appended to the caller's list; the
									// list is not cleared first, and rows added before an
									// exception stay in it.
									HashMap<Object, Object> listItem = new HashMap<Object, Object>();
									insertNode(cursor, listItem);
									list.add(listItem);
								} while (cursor.moveToNext());
							}
						} else {
							if (cursor.moveToFirst()) {
								do {
									HashMap<Object, Object> listItem = new HashMap<Object, Object>();
									insertNodeWrapper(cursor, listItem);
									list.add(listItem);
								} while (cursor.moveToNext());
							}
						}
						cursor.close();
					}
				} catch (Exception e) {
					IdLog.e(TAG,"DatabasUtil exception "
							+ e.getLocalizedMessage() + " exp : "
							+ e.getMessage());
				} finally {
					database.close();
				}
			}
		}

		/**
		 * Keys are column names, so when a column name repeats only the last value is kept.
		 * Integers come back as Integer, or as Long when they do not fit an int (millisecond
		 * times); reals come back as Float. Unknown types are skipped.
		 */
		private void insertNode(Cursor cursor, HashMap<Object, Object> listItem) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				int type = cursor.getType(i);
				switch (type) {
				case Cursor.FIELD_TYPE_NULL:
					listItem.put(cursor.getColumnName(i), null);
					break;

				case Cursor.FIELD_TYPE_INTEGER:
					long value = cursor.getLong(i);
					// The long is narrowed to Integer only when the cast keeps its value: 42
					// survives the cast and is stored as Integer 42, while 3000000000 casts to a
					// different int and is stored as Long.
					listItem.put(cursor.getColumnName(i), value == (int) value ? (Object) (int) value : value);
					break;

				case Cursor.FIELD_TYPE_FLOAT:
					listItem.put(cursor.getColumnName(i), cursor.getFloat(i));
					break;

				case Cursor.FIELD_TYPE_STRING:
					listItem.put(cursor.getColumnName(i), cursor.getString(i));
					break;

				case Cursor.FIELD_TYPE_BLOB:
					listItem.put(cursor.getColumnName(i), cursor.getBlob(i));
					break;

				default:
					break;
				}
			}
		}

		private void insertNodeWrapper(Cursor cursor,
				HashMap<Object, Object> listItem) throws NoSuchFieldException,
				IllegalArgumentException, IllegalAccessException {
			// Wrapping the cursor and reading CursorWrapper's private mCursor field by reflection
			// gives back the original cursor; if the field is absent, the exception reaches the
			// caller's catch and is logged.
			CursorWrapper wrapperCursor = new CursorWrapper(cursor);
			Field mCursor = CursorWrapper.class.getDeclaredField("mCursor");

			/*
			 * To retrieve values directly without first finding out the
			 * wrapper's type we have to declare AbstractWindowedCursor type
			 * based on which the cursor search / manipulate the objects
			 */
			mCursor.setAccessible(true);
			// A cursor that is not an AbstractWindowedCursor makes this cast throw
			// ClassCastException, which the caller's catch also logs.
			AbstractWindowedCursor curs = (AbstractWindowedCursor) mCursor
					.get(wrapperCursor);
			CursorWindow cw = curs.getWindow();
			int row = curs.getPosition();
			for (int i = 0; i < cursor.getColumnCount(); i++) {

				// Checks run in the order null, long, float, string, blob; a cell matching none of
				// them is left out of the map.
				if (cw.isNull(row, i)) {
					listItem.put(cursor.getColumnName(i), null);
				} else if (cw.isLong(row, i)) {
					long value = cursor.getLong(i);
					listItem.put(cursor.getColumnName(i), value == (int) value ? (Object) (int) value : value);
				} else if (cw.isFloat(row, i)) {
					listItem.put(cursor.getColumnName(i), cursor.getFloat(i));
				} else if (cw.isString(row, i)) {
					listItem.put(cursor.getColumnName(i), cursor.getString(i));
				} else if (cw.isBlob(row, i)) {
					listItem.put(cursor.getColumnName(i), cursor.getBlob(i));
				}
			}
		}

	}
}
