// Stand-in for the TV home-screen provider (authority android.media.tv), which Robolectric lacks:
// a plain in-memory content provider answering the channel and preview-program URIs that
// TvHomeChannelManager uses. Rows are maps; selection is only by row id in the path and the
// "channel" query parameter; channel logos are files in the cache folder.
package rocks.aston.hongguotv.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;

public class TvProviderStandIn extends ContentProvider {
    private final Map<String, Map<Long, ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    /** Registers a fresh stand-in under the TV provider's authority. */
    public static TvProviderStandIn register() {
        return Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        table(uri).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                               String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = rows(uri);
        if (projection == null) {
            projection = rows.isEmpty() ? new String[] {"_id"}
                    : rows.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < values.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection,
                                             String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) row.putAll(values);
        return rows.size();
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) table(uri).remove(row.getAsLong("_id"));
        return rows.size();
    }

    /** Only a channel's logo (channel/ID/logo) is a file. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File logo = new File(getContext().getCacheDir(),
                "tv-logo-" + uri.getPathSegments().get(1) + ".png");
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }

    private Map<Long, ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new LinkedHashMap<>());
    }

    /** Rows of the URI's table, narrowed by a row id in the path and the channel parameter. */
    private List<ContentValues> rows(Uri uri) {
        List<String> path = uri.getPathSegments();
        String channel = uri.getQueryParameter("channel");
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : table(uri).values()) {
            if (path.size() > 1 && !path.get(1).equals(row.getAsString("_id"))) continue;
            if (channel != null && !channel.equals(row.getAsString(
                    TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))) continue;
            rows.add(row);
        }
        return rows;
    }
}
