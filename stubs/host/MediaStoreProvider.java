/*
 * Stand-in for the device's media store, the system content provider of authority "media" that
 * this host (Robolectric) lacks. It keeps images and their thumbnails in the host's SQLite and
 * answers only the calls that ThumbnailService and the device stand-in make.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

public class MediaStoreProvider extends ContentProvider {
    private static final int IMAGES = 1, IMAGE = 2, THUMBNAILS = 3, THUMBNAIL = 4;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("media", "external/images/media", IMAGES);
        URIS.addURI("media", "external/images/media/#", IMAGE);
        URIS.addURI("media", "external/images/thumbnails", THUMBNAILS);
        URIS.addURI("media", "external/images/thumbnails/#", THUMBNAIL);
    }
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                + " mini_thumb_magic INTEGER, orientation INTEGER, datetaken INTEGER)");
        mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER, _data TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        switch (URIS.match(uri)) {
            case IMAGES: case IMAGE: return "images";
            case THUMBNAILS: case THUMBNAIL: return "thumbnails";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** A URI that ends in a row id names that row alone; the callers give it no selection. */
    private static boolean isRow(Uri uri) {
        int match = URIS.match(uri);
        return match == IMAGE || match == THUMBNAIL;
    }

    private static String[] rowId(Uri uri) {
        return new String[] {uri.getLastPathSegment()};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (isRow(uri)) {
            selection = "_id=?";
            selectionArgs = rowId(uri);
        }
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isRow(uri)) {
            selection = "_id=?";
            selectionArgs = rowId(uri);
        }
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    /** A new thumbnail row gets a new JPEG file path in the card's DCIM/.thumbnails. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (URIS.match(uri) == THUMBNAILS) {
            values.put("_data", Environment.getExternalStorageDirectory() + "/DCIM/.thumbnails/"
                    + UUID.randomUUID() + ".jpg");
        }
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    /** Opens the row's _data file; writing creates its folder and file, or truncates it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        File file = new File(path);
        if (!mode.equals("r")) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The service deletes no rows");
    }
}
