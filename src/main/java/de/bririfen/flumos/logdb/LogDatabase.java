/*
 * Stores log bytes as blobs in one SQLite table, "logs", with an autoincrement _id, where saving
 * identifies a row by name and serial. A single instance is created lazily from the application
 * context and opens a writable connection at construction, which every later call reuses.
 * SQLiteOpenHelper calls onCreate to build the table when the database file is first created. The
 * list queries return id, name, fileid and serial, and blob data is fetched separately by id
 * through readBlob.
 */
package de.bririfen.flumos.logdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.bririfen.flumos.file.FileUtils;

public class LogDatabase extends SQLiteOpenHelper {

	private static LogDatabase instance;
	private final SQLiteDatabase db;

	private LogDatabase(Context context) {
		super(context, FileUtils.getStorageDir() + "hydaclogdb.db", null, 1);
		db = this.getWritableDatabase();
	}

	public static LogDatabase getInstance(Context context) {
		if (instance == null) {
			// The application context is kept rather than the caller's context, since the instance
			// outlives any single caller.
			instance = new LogDatabase(context.getApplicationContext());
		}
		return instance;
	}

	public Cursor queryAll() {
		String[] columns = new String[] { "_id", "name",
                "fileid", "serial" };

		return db.query("logs", columns, null, null, null, null, null);
	}

	public Cursor queryBySerial(String serialNumber) {
        String[] columns = new String[] { "_id", "name",
                "fileid", "serial" };

		return db.query("logs", columns, "serial=?",
				new String[] { serialNumber }, null, null, null);
	}

	/**
	 * Updates every row matching both name and serial if one exists, and inserts a new row
	 * otherwise, so saving the same pair twice replaces the stored blob.
	 */
	public void saveLog(String name, String serial, short fileId, byte[] data) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("fileid", fileId);
        values.put("serial", serial);
		values.put("blob", data);

		String where = "name=? AND serial=?";
		String[] whereValues = new String[] { name, serial };

		Cursor cursor = db.query("logs", new String[] { "_id" },
				where, whereValues, null, null, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();

		if (count > 0) {
			db.update("logs", values, where, whereValues);
		} else {
			db.insert("logs", "name", values);
		}
	}

	/**
	 * All deletes commit together. An exception ends the transaction without it being marked
	 * successful, so it rolls back. The result is true only when each id removed one row, and an
	 * empty array gives true.
	 */
	public boolean deleteIds(long[] ids) {
		int total = 0;
		db.beginTransaction();
		try {
			for (int i = 0; i < ids.length; i++) {
				total += db.delete("logs", "_id=?", new String[] { ("" + ids[i]) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return total == ids.length;
	}

	/**
	 * The id must name an existing row, since the blob is read from the cursor's first row.
	 */
	public byte[] readBlob(long id) {
		Cursor cursor = db.query("logs", new String[] { "blob" },
				"_id=?", new String[] { String.valueOf(id) },
				null, null, null);

		cursor.moveToFirst();
		byte[] data = cursor.getBlob(cursor.getColumnIndex("blob"));
		cursor.close();

		return data;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS logs "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name" + " TEXT, "
				+ "fileid" + " INTEGER, "
				+ "serial" + " TEXT, "
				+ "blob" + " BLOB "
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing to do here
	}
}
