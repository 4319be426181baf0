/*
 * Lets other apps read files from this app's cache directory through content URIs. openFile keeps
 * only the file name of the URI's last segment and opens that cache file read-only. getType
 * reports image/png for every URI. The query, insert, delete and update methods return null or 0
 * and change nothing.
 */
package klye.plugin.textpad;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves content://kl.ta/NAME, the file NAME from the app's cache dir, such as the txt.png that M shares. */
public class ImageProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// getName() drops any slash-separated parts left in the decoded segment, so a segment of
		// "a/b.png" resolves to b.png directly inside the cache dir.
		File file = new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
		// If the file is absent, open throws FileNotFoundException to the caller.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
