// Stand-in for the device's media provider (MediaStore), which Robolectric does not have. The host
// registers it for MediaStore.AUTHORITY with Robolectric.setupContentProvider. An in-memory SQLite
// table keeps the images; the confirmation screen of a delete request is the host's to play.
package standin;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private static final String ROW = "_id = ?";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, date_added INTEGER)");
		return true;
	}
	/**
	 * A .../media/<id> URI names one row.
	 */
	private static boolean isRow(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() > 1 && "media".equals(segments.get(segments.size() - 2)) && uri.getLastPathSegment().matches("\\d+");
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isRow(uri))
			return db.query("images", projection, ROW, new String[] { uri.getLastPathSegment() }, null, null, null);
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only single-row URIs are deleted; the selection is ignored.
		return isRow(uri) ? db.delete("images", ROW, new String[] { uri.getLastPathSegment() }) : 0;
	}
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = null;
		if (isRow(uri)) {
			try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
				if (c.moveToFirst())
					path = c.getString(0);
			}
		}
		if (path == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}
	/**
	 * Answers MediaStore.createDeleteRequest: the PendingIntent opens the confirmation screen with
	 * the request's extras, which hold the URIs as ClipData.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"create_delete_request".equals(method))
			return null;
		Intent confirm = new Intent("standin.DELETE_REQUEST").putExtras(extras);
		Bundle answer = new Bundle();
		answer.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}
	@Override
	public String getType(Uri uri) {
		// Always null here; the device's provider gives a MIME type for image rows.
		return null;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and reports 0 rows, unlike the device's provider.
		return 0;
	}
}
