/*
 * Serves a single cache file, update.apk, as a read-only content stream at the path "/apk".
 * getType reports the package-archive MIME type only for that path, query returns no cursor, and
 * every write method throws. file() is the one place that names the file, shared by the code that
 * writes it and by tests that check whether it exists.
 */
package rocks.aston.hongguotv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified update package read-only at content://<package>.updates/apk. AppUpdater
 * writes that file only after the download and archive checks passed.
 */
public final class UpdatePackageProvider extends ContentProvider {

    /**
     * Lives in the cache directory, so the system may remove it when storage runs low.
     */
    static File file(Context context) {
        return new File(context.getCacheDir(), "update.apk");
    }

    @Override
    public boolean onCreate() {
        // There is nothing to prepare here; the file is opened anew on each request.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "/apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    // Only "/apk" opened for reading; a missing file throws FileNotFoundException.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other path, and any mode other than "r" (such as "rw" or "w"), is refused as not
        // found.
        if (!"/apk".equals(uri.getPath()) || !"r".equals(mode)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // No rows are offered for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
