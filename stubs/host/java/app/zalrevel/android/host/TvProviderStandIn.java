// Stand-in for Android TV's TV provider (android.media.tv.TvContract.AUTHORITY): in-memory channel and preview program tables.
package app.zalrevel.android.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Registered with Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY). */
public class TvProviderStandIn extends ContentProvider {
    private static final String CHANNEL = "channel", PROGRAM = "preview_program";
    // Selections understood: "col = ?" terms joined by AND, as SQLite would read them.
    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*\\?");
    private final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        tables.put(CHANNEL, new TreeMap<>());
        tables.put(PROGRAM, new TreeMap<>());
        return true;
    }

    private TreeMap<Long, ContentValues> table(Uri uri) {
        List<String> path = uri.getPathSegments();
        TreeMap<Long, ContentValues> t = path.isEmpty() || path.size() > 2 ? null : tables.get(path.get(0));
        if (t == null) throw new IllegalArgumentException("Unknown URI " + uri);
        return t;
    }

    /** Ids of the rows the uri (whole table or one row) and the selection pick. */
    private List<Long> match(Uri uri, String selection, String[] args) {
        TreeMap<Long, ContentValues> t = table(uri);
        Long only = uri.getPathSegments().size() == 2 ? ContentUris.parseId(uri) : null;
        List<String> cols = new ArrayList<>();
        if (selection != null) {
            Matcher m = TERM.matcher(selection);
            while (m.find()) cols.add(m.group(1));
            if (!m.replaceAll("").replaceAll("(?i)\\band\\b|\\s", "").isEmpty()) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
        }
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, ContentValues> row : t.entrySet()) {
            if (only != null && !only.equals(row.getKey())) continue;
            boolean ok = true;
            for (int i = 0; i < cols.size(); i++) {
                String c = cols.get(i);
                Object v = c.equals(Channels._ID) ? row.getKey() : row.getValue().get(c);
                ok &= v != null && String.valueOf(v).equals(args[i]);
            }
            if (ok) ids.add(row.getKey());
        }
        return ids;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        TreeMap<Long, ContentValues> t = table(uri);
        List<Long> ids = match(uri, selection, args);
        Set<String> cols = new LinkedHashSet<>();
        if (projection != null) {
            for (String c : projection) cols.add(c);
        } else {
            cols.add(Channels._ID);
            for (long id : ids) cols.addAll(t.get(id).keySet());
        }
        MatrixCursor cursor = new MatrixCursor(cols.toArray(new String[0]));
        for (long id : ids) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String c : cols) row.add(c.equals(Channels._ID) ? (Object) id : t.get(id).get(c));
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        TreeMap<Long, ContentValues> t = table(uri);
        if (uri.getPathSegments().size() != 1) throw new IllegalArgumentException("Insert into a row: " + uri);
        ContentValues row = new ContentValues(values);
        // The provider, not the caller, says whose row it is.
        row.put(Channels.COLUMN_PACKAGE_NAME, getContext().getPackageName());
        long id = t.isEmpty() ? 1 : t.lastKey() + 1;
        t.put(id, row);
        Uri rowUri = ContentUris.withAppendedId(t == tables.get(CHANNEL) ? Channels.CONTENT_URI : PreviewPrograms.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<Long> ids = match(uri, selection, args);
        for (long id : ids) table(uri).get(id).putAll(values);
        if (!ids.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
        return ids.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Long> ids = match(uri, selection, args);
        for (long id : ids) table(uri).remove(id);
        if (!ids.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
        return ids.size();
    }

    @Override
    public String getType(Uri uri) {
        boolean channel = table(uri) == tables.get(CHANNEL), row = uri.getPathSegments().size() == 2;
        if (channel) return row ? Channels.CONTENT_ITEM_TYPE : Channels.CONTENT_TYPE;
        return row ? PreviewPrograms.CONTENT_ITEM_TYPE : PreviewPrograms.CONTENT_TYPE;
    }
}
