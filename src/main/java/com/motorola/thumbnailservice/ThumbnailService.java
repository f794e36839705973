/*
 * Generates missing thumbnails for images on external storage, in a background thread started from
 * onStart. The thread opens two mini-thumbnail data files and queries image rows newest first. For
 * each row whose mini_thumb_magic has no ready record in the data file, it decodes a sampled
 * bitmap and stores it as a JPEG through the thumbnails provider. It then writes a 110-pixel
 * square JPEG record into the data file and saves a fresh random magic in the row. The path in
 * progress goes to a progress file so a recreated service can skip rows up to it. The shared
 * mStopFlag, set by onDestroy, low storage and IO failures, ends the scan; a full pass also prunes
 * unreferenced .jpg files.
 */
package com.motorola.thumbnailservice;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class ThumbnailService extends Service {
    private static final String TAG = "ThumbnailService";
    /**
     * The three placeholders take the jpeg, png and gif types from sAcceptableImageTypes; BMP
     * variants are matched by LIKE patterns instead, so they need no argument.
     */
    private static final String sWhereClause =
        "(mime_type=? or mime_type=? or mime_type=? or mime_type like 'image/%bmp' or mime_type like 'image/%bitmap')";

    /**
     * Short-side and long-side targets for the sample size: computeSampleSize divides the image's
     * shorter side by 240 and its longer side by 427 and keeps the larger quotient.
     */
    private static final int THUMBNAIL_TARGET_SIZE_S = 240;
    private static final int THUMBNAIL_TARGET_SIZE_L = 427;

    /**
     * Only BMP and GIF images wider than 2560 or taller than 1440 are rejected by
     * createThumbnailFromUri; other types of any size are decoded with a sample size.
     */
    private static final int MAX_IMAGE_WIDTH = 2560;
    private static final int MAX_IMAGE_HEIGHT = 1440;

    /**
     * 2 MiB; checkLowStorage compares free external bytes against this before every row.
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024 * 1024 * 2;
    /**
     * Part of the data file name, so records written under another layout live in a different
     * file.
     */
    private static final int MINI_THUMB_DATA_FILE_VERSION = 3;
    /**
     * Side of the square mini thumbnail in pixels, used both for the scale and for the crop in
     * transform.
     */
    private static final int MINI_THUMB_TARGET_SIZE = 110;
    /**
     * Newest first with _ID as tie-breaker, so rows come in a repeatable order and loopCursor can
     * find the recorded path again when resuming.
     */
    private String sortOrder = ImageColumns.DATE_TAKEN + " DESC,"+ImageColumns._ID+" DESC";
    /**
     * Fixed slot size per row in the data files: the record for row id starts at byte id * 10000
     * and holds a ready flag byte, an 8-byte magic, a 4-byte length and then the JPEG bytes.
     */
    private static final int sBytesPerMiniThumb = 10000;
    /**
     * Image and video data files are opened by miniThumbDataFile at the start of each run and
     * closed at its end. Each also serves as the lock object for reading and writing its records.
     */
    private RandomAccessFile mMiniThumbData = null;
    private RandomAccessFile mMiniVideoThumbData = null;
    private ContentResolver mContentResolver = null;
    /**
     * Seeded with the current time at each run; supplies the nonzero magic values written to rows
     * and records.
     */
    private Random mRandom = null;
    private NotificationManager mNM;

    private static Uri sStorageURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static Uri sThumbURI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

    /**
     * These video URIs select the video data file and the video thumbnail table by equality checks
     * in the methods below.
     */
    private static Uri sVideoStorageURI = Uri.parse("content://media/external/video/media");
    private static Uri sVideoThumbURI = Uri.parse("content://media/external/video/thumbnails");
    private static final String[] sAcceptableImageTypes = new String[] {
        "image/jpeg", "image/png", "image/gif"
    };

    private static final byte[] sMiniThumbData = new byte[sBytesPerMiniThumb];
    /**
     * Column order matters: loopCursor and makeThumbnail read these columns by index.
     */
    private static final String[] IMAGE_PROJECTION = new String[] {
        ImageColumns._ID, ImageColumns.DATA,
        ImageColumns.MINI_THUMB_MAGIC, ImageColumns.MIME_TYPE,
        ImageColumns.ORIENTATION
    };
    /**
     * The first column is the thumbnail row id that getThumbnailUri appends to the URI; the second
     * identifies the owning image.
     */
    private static final String[] THUMB_PROJECTION = new String[] {
        ImageColumns._ID, "image_id",
        "width",
        "height",
    };

    private static final String[] VIDEO_THUMB_PROJECTION = new String[] {
        ImageColumns._ID, "video_id",
        "width",
        "height",
    };

    /**
     * Used only by createVideoThumbnail, created on first use and then kept.
     */
    private MediaMetadataRetriever mRetriever = null;
    /**
     * Cooperative stop signal shared by the worker thread and the service callbacks. It is checked
     * between rows, in the busy wait and during pruning, so setting it never interrupts a decode
     * already in progress.
     */
    private boolean mStopFlag = false;

    /**
     * 256 KiB scratch buffer lent to BitmapFactory as inTempStorage; the same array is reused for
     * every pixel decode.
     */
    private byte[] mDecodeBuffer = new byte[256 * 1024];

    /**
     * True from the start of a scan until its thread finishes; onStart ignores calls while it is
     * set.
     */
    private boolean mRunning = false;

    private final String[] VIDEO_PROJECTION = new String[] {
        VideoColumns._ID, VideoColumns.DATA, VideoColumns.MINI_THUMB_MAGIC, VideoColumns.MIME_TYPE,
    };

    /**
     * Its static getScreenStatus() gates the busy wait in loopCursor.
     */
    private ThumbnailIntentReceiver mReceiver = new ThumbnailIntentReceiver();
    /**
     * Progress file holding the path of the image currently being processed; its presence and
     * content drive the resume logic.
     */
    final String m_recordFile = Environment.getExternalStorageDirectory() + "/.lastthumbnail.txt";
    /**
     * Path read from the progress file; loopCursor skips rows until it meets this path.
     */
    String m_lastFile = null;
    /**
     * Becomes true once skipping is over: right away when there is no progress file or it is
     * empty, otherwise when loopCursor meets m_lastFile.
     */
    boolean m_isReachLastFile = false;

    /**
     * Fixed id, so repeated low-storage notifications replace one another instead of stacking.
     */
    static final int TAG_NOTIFICATION_ID = 123321;

    public ThumbnailService() {
        super();
    }

    @Override
    public void onCreate() {
        // Registers the receiver for screen on, screen off and unmount of file-scheme storage.
        Log.d(TAG, "ThumbnailService in onCreate");
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        registerReceiver(mReceiver, filter);
        registerReceiver(mReceiver, filter);

        // A non-empty progress file means an earlier scan ended without reaching either of its
        // deletes. Calling onStart directly restarts the worker, which then skips rows up to the
        // recorded path.
        File f = new File(m_recordFile);

        if(f.exists() && f.length() > 0) {
            onStart(new Intent(), 0);
            Log.d(TAG, "restart thumbnail  service");
        } else {
            Log.d(TAG, " Don't need to restart thumbnail service .");
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Starts a worker thread only while mRunning is false; a second start only logs. The
        // intent and startId are unused, which lets onCreate pass an empty intent.
        Log.d(TAG, "ThumbnailService--onStart---Running?---"+mRunning);
        if (!mRunning) {
            mRunning = true;
            mStopFlag = false;
        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "ThumbnailService--onStart--ThreadRunning");
                android.os.Process.setThreadPriority(15);
                String status = Environment.getExternalStorageState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(status);
                // Without mounted external storage nothing is opened and the thread just clears
                // mRunning.
                if (mounted) {
                    mContentResolver = getContentResolver();
                    if (mContentResolver == null) {
                        Log.e(TAG, " can not get resolver \n");
                        return;
                    }
                    mounted = Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
                    if (mounted) {
                        mStopFlag = true;
                        Log.e(TAG, "IO error ");
                        return;
                    }

                    // Both data files are opened before the loop because hasThumbnail and
                    // saveMiniThumbToFile pick them by URI. An open failure sets mStopFlag, which
                    // ends the loop at its first row before anything is processed.
                    miniThumbDataFile(sStorageURI);
                    miniThumbDataFile(sVideoStorageURI);
                    mRandom = new Random(System.currentTimeMillis());
                    File f = new File(m_recordFile);
                    // Only the first line is read; a missing or empty progress file means no rows
                    // are skipped.
                    if (f.exists()) {
                        BufferedReader inReader = null;
                        try {
                            inReader = new BufferedReader(new FileReader(m_recordFile), 1024);
                            m_lastFile = inReader.readLine();
                        } catch (IOException e) {

                        }

                        Log.d(TAG, "lastfile = [" + m_lastFile + "]");
                        if (m_lastFile == null) {
                            m_isReachLastFile = true;
                        } else if (m_lastFile.length() == 0) {
                            m_isReachLastFile = true;
                        }

                        try {
                            if (inReader != null) {
                                inReader.close();
                            } else {
                                Log.d(TAG, "inReader is null");
                            }
                        } catch (IOException e) {

                        }
                        Log.d(TAG, "isReachLastFile=" + m_isReachLastFile);

                    } else {
                        m_isReachLastFile = true;
                        Log.d(TAG, "Normal case ");
                    }
                    Log.d(TAG, "m_isReachLastFile :" + m_isReachLastFile);

                    // The query is filtered by sWhereClause. A null cursor is ignored by
                    // loopCursor, and the thread goes on to delete the progress file and prune.
                    Cursor c = mContentResolver.query(sStorageURI, IMAGE_PROJECTION, sWhereClause,
                                                      sAcceptableImageTypes, sortOrder);
                    loopCursor(sStorageURI, sThumbURI, c);

                    // A stopped scan closes the data files and deletes the progress file but skips
                    // pruning, so no thumbnail files are removed after a stop.
                    if (mStopFlag) {
                        mRunning = false;
                        try {
                            if (mMiniThumbData != null) {
                                mMiniThumbData.close();
                            }
                            if (mMiniVideoThumbData != null) {
                                mMiniVideoThumbData.close();
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "got exception in close ");
                        }
                        if (f.exists()) {
                            f.delete();
                        }
                        return;
                    }
                    // After a full pass the progress file is removed so the next start scans from
                    // the newest row. Leftover .jpg files are then pruned before the data files
                    // are closed.
                    if (f.exists()) {
                        f.delete();
                    }
                    pruneDeadThumbnailFiles();
                    try {
                        if (mMiniThumbData != null) {
                            mMiniThumbData.close();
                        }
                        if (mMiniVideoThumbData != null) {
                            mMiniVideoThumbData.close();
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "got exception in close ");
                    }
                } else {
                    Log.e(TAG, " have not SD card  \n");
                }
                mRunning = false;
            }
        }
        ).start();
        }
    }

    @Override
    public void onDestroy() {
        // Only signals the worker; it exits at its next check of mStopFlag and closes the data
        // files itself.
        unregisterReceiver(mReceiver);
        mStopFlag = true;
        mRunning = false;
        Log.d(TAG, "onDestroy--Service will be stopped");
    }

    @Override
    public IBinder onBind (Intent intent) {
        // Returning null means clients can start this service but not bind to it.
        return null;
    }

    /**
     * Walks each cursor row in turn. For every row it checks storage, waits while the device is
     * busy, handles the resume marker, and creates a thumbnail when hasThumbnail finds no valid
     * record. The cursor is closed in finally on every exit, including a stop.
     */
    private void loopCursor(Uri baseUri, Uri thumbUri, Cursor c) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (c != null) {
            try {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    checkLowStorage();
                    // With more than one entry among the five most recent running tasks, while
                    // getScreenStatus() is true, the loop waits in 5-second steps. The wait ends
                    // once mStopFlag is set, so a stop is delayed by at most one sleep.
                    List<ActivityManager.RunningTaskInfo> tList = am.getRunningTasks(5);
                    Log.d(TAG, "Running task number is: " + tList.size());
                    while (tList.size() > 1 && ThumbnailIntentReceiver.getScreenStatus()
                           && !mStopFlag) {
                        try {
                            Thread.sleep(5000);
                            tList = am.getRunningTasks(5);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "sleep is interrupted");
                        }
                    }
                    if (mStopFlag) {
                        Log.d(TAG, "service stoped in cursor loop");
                        mRunning = false;
                        return;
                    }

                    // Indexes follow IMAGE_PROJECTION: 0 is _ID, 1 is DATA and 2 is
                    // MINI_THUMB_MAGIC; makeThumbnail later reads 4 for ORIENTATION.
                    long id = c.getLong(0);

                    String path = c.getString(1);
                    long magic = c.getLong(2);

                    Log.d(TAG, "full path is " + path + ", id is " + id);
                    // While resuming, every row up to and including the recorded path is skipped.
                    // The recorded file itself is not retried, since it was the one in progress
                    // when the earlier scan ended.
                    if (!m_isReachLastFile) {
                        if (path.compareTo(m_lastFile) == 0) {
                            m_isReachLastFile = true;
                            Log.d(TAG, "Reach " + m_lastFile + ", scan from next file");
                            m_lastFile = "";
                        } else {
                            Log.d(TAG, "hasn't reach " + m_lastFile + ", file " + path + " is skipped.");
                        }

                        continue;
                    } else {
                        Log.d(TAG, "processFile " + path);

                        // The path is saved before the thumbnail is made, so if the scan ends
                        // during this file a later resume starts after it. Write failures are
                        // ignored and only leave an older resume point.
                        try {
                            BufferedWriter outWriter = new BufferedWriter(new FileWriter(
                                                                              m_recordFile),
                                                         1024);
                            outWriter.write(path, 0, path.length());
                            outWriter.flush();
                            outWriter.close();
                        } catch (Exception e) {

                        }
                    }

                    // Rows whose magic matches a ready record keep their thumbnail; magic 0 always
                    // counts as missing.
                    if (!hasThumbnail(baseUri, id, magic)) {
                        makeThumbnail(baseUri, thumbUri, c, id, path);
                    }
                    // Gives other threads a chance to run between rows.
                    Thread.yield();
                }
            } finally {
                Log.d(TAG, "commit cursor ");
                // A failing close sets mStopFlag, which makes run treat the scan as stopped.
                try {
                    c.close();
                } catch (Exception e) {
                    Log.e(TAG, " error in finally ");
                    mStopFlag = true;
                    return;
                }
            }
        }
    }

    /**
     * Reads the record at id * 10000 in the data file chosen by baseUri. Returns true only if the
     * ready flag is 1 and the stored magic equals magic. Example: id 3 gives position 30000, and
     * the file must be at least 30009 bytes long to hold the flag and the 8-byte magic. A shorter
     * file, an unopened data file or an IO error all count as no thumbnail.
     */
    public boolean hasThumbnail(Uri baseUri, long id, long magic) {
        RandomAccessFile r = null;
        boolean exists = false;
        if (magic == 0) {
            exists = false;
        } else {
            if (baseUri.equals(sVideoStorageURI)) {
                r = mMiniVideoThumbData;
            } else {
                r = mMiniThumbData;
            }
            if (r != null) {
                synchronized (r) {
                    long pos = id * sBytesPerMiniThumb;
                    try {
                        if (r.length() >= pos + 1 + 8) {
                            r.seek(pos);
                            if (r.readByte() == 1 && r.readLong() == magic) {

                                exists = true;
                            }
                        }
                    } catch (IOException ex) {
                        Log.d(TAG, "got exception checking file magic: " + ex);
                    }
                }
            }
        }
        Log.d(TAG, " thumbnail already exist flag is " + exists);
        return exists;
    }

    /**
     * For image rows, decodes a sampled bitmap, rotates it by the row's ORIENTATION and records it
     * under a new random nonzero magic; other base URIs produce no bitmap and change nothing. The
     * provider magic is updated before the record is written, so a failed write leaves them
     * unequal and hasThumbnail reports the row as missing next time.
     */
    public void makeThumbnail(Uri baseUri, Uri thumbUri, Cursor c, long id, String filePath) {
        Log.d(TAG, "makeThumnail for file " + filePath);
        Bitmap bitmap = null;
        if (filePath != null) {
            if (baseUri.equals(sStorageURI)) {
                int orientation = c.getInt(4);
                bitmap = createThumbnailFromUri(id);
                if (orientation != 0) {
                    Log.d(TAG, "rotate bitmap " + orientation);
                    // rotate returns a new bitmap for a nonzero angle, and the unrotated one is
                    // recycled. The provider thumbnail was already stored unrotated inside
                    // createThumbnailFromUri.
                    Bitmap b2 = rotate(bitmap, orientation);
                    if (b2 != bitmap) {
                        bitmap.recycle();
                        bitmap = b2;
                    }
                }
            } else {
                Log.d(TAG, "video file thumbnail skipped" + filePath);
            }
            long magic;
            // Zero is reserved: hasThumbnail treats magic 0 as no thumbnail, and
            // saveMiniThumbToFile treats it as keeping the stored magic.
            while ((magic = mRandom.nextLong()) == 0) {
                continue;
            }
            if (bitmap != null) {
                updateMagic(baseUri, id, magic);
                saveMiniThumbToFile(baseUri, bitmap, id, magic);
                bitmap.recycle();

            } else {
                // A failed decode sets the row's magic to -1. With a null bitmap miniThumbData
                // returns null, so saveMiniThumbToFile writes no record and only the provider
                // column changes.
                if (baseUri.equals(sStorageURI)) {
                    updateMagic(baseUri, id, -1);
                    saveMiniThumbToFile(baseUri, null, id, -1);
                }
            }
        }
    }

    /**
     * Stores magic as the mini_thumb_magic of the row id in baseUri.
     */
    private void updateMagic(Uri baseUri, long id, long magic) {
        ContentValues values = new ContentValues(1);
        values.put(ImageColumns.MINI_THUMB_MAGIC, magic);
        mContentResolver.update(ContentUris.withAppendedId(baseUri, id), values, null, null);
    }

    /**
     * Scales the source so its shorter side becomes 110, crops the centre 110x110 and returns it
     * as JPEG at quality 75, or null for a null source. transform recomputes the same scale
     * itself. Example: a 240x320 source gives scale 110/240, about 0.458, so the scaled copy is
     * about 110x147 and rows 18 to 128 are kept. The source is recycled whenever transform
     * returned a different bitmap.
     */
    public static byte[] miniThumbData(Bitmap source) {
        if (source == null) {
            return null;
        }
        long t1 = System.currentTimeMillis();
        float scale;
        if (source.getWidth() < source.getHeight()) {
            scale = MINI_THUMB_TARGET_SIZE / (float) source.getWidth();
        } else {
            scale = MINI_THUMB_TARGET_SIZE / (float) source.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap miniThumbnail = transform(matrix, source,
                                 MINI_THUMB_TARGET_SIZE, MINI_THUMB_TARGET_SIZE,
                                 false);
        long t2 = System.currentTimeMillis();
        Log.d(TAG, "transform  took " + (t2 - t1));
        if (miniThumbnail != source) {
            source.recycle();
        }

        ByteArrayOutputStream miniOutStream = new ByteArrayOutputStream();

        miniThumbnail.compress(Bitmap.CompressFormat.JPEG, 75, miniOutStream);
        long t3 = System.currentTimeMillis();
        Log.d(TAG, "Compress took " + (t3 - t2));
        miniThumbnail.recycle();
        byte[] data = null;
        try {
            miniOutStream.close();
            data = miniOutStream.toByteArray();
        } catch (IOException ex) {
            data = null;
            Log.e(TAG, "got exception ex " + ex);
        }
        return data;
    }

    /**
     * Encodes the mini thumbnail and writes it into the slot for id, holding the data file's lock
     * through both encode and write. Encoded data over 10000 bytes is only logged and leaves the
     * old record as it was. An IO error sets mStopFlag.
     */
    private void saveMiniThumbToFile(Uri baseUri, Bitmap source, long id, long magic) {
        RandomAccessFile r = null;
        if (baseUri.equals(sStorageURI)) {
            r = mMiniThumbData;
        } else {
            r = mMiniVideoThumbData;
        }
        long pos = id * sBytesPerMiniThumb;
        long t0 = System.currentTimeMillis();
        synchronized (r) {
            try {

                long t1 = System.currentTimeMillis();
                byte[] data = miniThumbData(source);
                long t2 = System.currentTimeMillis();
                if (data != null) {
                    if (data.length > sBytesPerMiniThumb) {
                        Log.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!! " + data.length + " > " + sBytesPerMiniThumb);
                    } else {
                        r.seek(pos);
                        // The ready flag is cleared first and set to 1 only after magic, length
                        // and data, so hasThumbnail never accepts a half-written record.
                        r.writeByte(0); // clear the ready flag
                        // Magic 0 keeps whatever magic the slot already holds by skipping its 8
                        // bytes.
                        if (magic == 0) {
                            r.skipBytes(8);
                        } else {
                            r.writeLong(magic);
                        }
                        r.writeInt(data.length);
                        r.write(data);
                        r.seek(pos);
                        r.writeByte(1); // the data is ready to use
                        long t3 = System.currentTimeMillis();
                        Log.d(TAG, "saveMiniThumbToFile took " + (t3 - t0) + "; " + (t1 - t0) + " " +
                               (t2 - t1) + " " + (t3 - t2));
                    }
                }
            } catch (IOException ex) {
                Log.e(TAG, "couldn't save mini thumbnail data for " + id + "; "
                      + ex.toString());
                mStopFlag = true;
                Log.e(TAG, " Mini thumbnail file IO error ");
            }
        }
    }

    private void miniThumbDataFile(Uri baseUri) {
        // Opens the data file for baseUri under dcim/.thumbnails in read-write mode, creating it
        // if needed. The name combines the layout version with baseUri.hashCode(), so images and
        // videos get separate files. A failed mkdirs is only logged; an open failure that follows
        // sets mStopFlag.
        String directoryName =
            Environment.getExternalStorageDirectory().toString() + "/dcim/.thumbnails";
        String path = directoryName + "/.thumbdata" + MINI_THUMB_DATA_FILE_VERSION + "-"
                      + baseUri.hashCode();
        Log.d(TAG, "file full path is  " + path);
        File directory = new File(new File(path).getParent());
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                Log.e(TAG, "!!!! unable to create .thumbnails directory "
                      + directory.toString());
            }
        }
        File f = new File(path);
        try {
            if (baseUri.equals(sStorageURI)) {
                mMiniThumbData = new RandomAccessFile(f, "rw");
            } else {
                mMiniVideoThumbData = new RandomAccessFile(f, "rw");
            }
        } catch (IOException e) {
            Log.d(TAG, "Could not open thumbnail file");
            mStopFlag = true;
            Log.e(TAG, "IO error ");
        }
    }

    /**
     * Returns the thumbnail row for Id, inserting a MINI_KIND row with the given size if none exists.
     */
    private Uri getThumbnailUri(Uri thumbUri, long Id, int width, int height) {
        Uri uri = null;
        Cursor c = null;
        String[] PROJECTION = THUMB_PROJECTION;
        String fileID = "image_id";
        // Video thumbnail rows are keyed by video_id, image rows by image_id.
        if (thumbUri.equals(sVideoThumbURI)) {
            PROJECTION = VIDEO_THUMB_PROJECTION;
            fileID = "video_id";
        }
        try {
            c = mContentResolver.query(thumbUri, PROJECTION,
                                       fileID + "=?",
                                       new String[] {
                                           String.valueOf(Id)
                                       }, null);
            if (c != null && c.moveToFirst()) {
                uri = ContentUris.withAppendedId(thumbUri, c.getLong(0));
            }
        } finally {
            if (c != null)
                c.close();
        }
        if (uri == null) {
            ContentValues values = new ContentValues(4);
            values.put("kind", MediaStore.Images.Thumbnails.MINI_KIND);
            values.put(fileID, Id);
            values.put("height", height);
            values.put("width", width);
            uri = mContentResolver.insert(thumbUri, values);
        }
        return uri;
    }

    /**
     * Writes thumb as a quality-60 JPEG into the provider row from getThumbnailUri, reusing an
     * existing row for Id. A null thumb is ignored; any exception sets mStopFlag and so ends the
     * scan.
     */
    private void storeThumbnail(Uri thumbUri, Bitmap thumb, long Id) {
        if (thumb != null) {
            try {
                long t1 = System.currentTimeMillis();
                Uri uri = getThumbnailUri(thumbUri, Id, thumb.getWidth(), thumb.getHeight());
                if (uri != null) {
                    OutputStream thumbOut = mContentResolver.openOutputStream(uri);
                    thumb.compress(Bitmap.CompressFormat.JPEG, 60, thumbOut);
                    thumbOut.close();
                    long t2 = System.currentTimeMillis();
                    Log.d(TAG, "Save jpeg thumbnail  took " + (t2 - t1));
                }
            } catch (IOException ex) {
                Log.d(TAG, "unable to store thumbnail: " + ex);
                mStopFlag = true;
                Log.e(TAG, "IO error ");
            } catch (Exception e) {
                Log.e(TAG, " error met in store thumbnail ");
                mStopFlag = true;
            }
        }
    }

    /**
     * Writes ready-made JPEG bytes to the image thumbnail row and returns true only when the write
     * and close both succeed. A file that cannot be opened returns false without stopping the
     * scan; other IO errors also set mStopFlag.
     */
    protected boolean storeThumbnail(byte[] jpegThumbnail, long imageId,
                                     int width, int height) {
        if (jpegThumbnail == null)
            return false;
        // try to find the thumbnail in the thumbnail database
        Uri uri = getThumbnailUri(sThumbURI, imageId, width, height);
        if (uri != null) {
            try {
                OutputStream thumbOut = mContentResolver.openOutputStream(uri);
                thumbOut.write(jpegThumbnail);
                thumbOut.close();
                return true;
            } catch (FileNotFoundException e) {
                // Here if we're unable to open the file, we'll just skip
            } catch (IOException ex) {
                Log.d(TAG, "unable to store thumbnail: " + ex);
                mStopFlag = true;
                Log.e(TAG, "IO error ");
            }
        }
        return false;
    }

    /**
     * Decodes the image row through a file descriptor in two passes. The bounds pass rejects
     * undecodable and oversized files and picks a sample size; the second pass decodes the pixels.
     * The result, even null, is passed to storeThumbnail before returning, and the caller owns and
     * recycles the returned bitmap.
     */
    private Bitmap createThumbnailFromUri(long id) {
        Uri uri = ContentUris.withAppendedId(sStorageURI, id);
        Log.d(TAG, "createThumbnailFromUri on uri " + uri);
        Bitmap bitmap = null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = mContentResolver.openFileDescriptor(uri, "r");
            if (pfd == null) {
                Log.d(TAG, "createThumbnailFromUri pfd is null");
            }
            if (pfd != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                FileDescriptor fd = pfd.getFileDescriptor();
                // Compute the thumbnail dimensions.
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                long t1 = System.currentTimeMillis();
                // With inJustDecodeBounds set, only outWidth, outHeight and outMimeType are
                // filled; a size of -1 means the decoder could not read the header.
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                long t2 = System.currentTimeMillis();
                Log.d(TAG, "first time decode  took " + (t2 - t1));
                if (options.mCancel || options.outWidth == -1
                    || options.outHeight == -1) {
                    Log.d(TAG, "createThumbnailFromUri options has issue");
                    pfd.close();
                    return null;
                }

                if (((options.outMimeType.contains("bitmap") || options.outMimeType.contains(
                                                                                          "bmp") || options.outMimeType
                                                                              .contains("gif")) &&
                     (options.outWidth > MAX_IMAGE_WIDTH || options.outHeight > MAX_IMAGE_HEIGHT))) {
                    Log.d(TAG, "big file skipped");
                    pfd.close();
                    return null;
                }

                // GIFs over 1 MiB on disk are skipped whatever their dimensions.
                if (options.outMimeType.contains("gif")) {
                    // GIF files larger than 1M are skipped
                    if (pfd.getStatSize() > 1024 * 1024) {
                        Log.d(TAG, "big file skipped");
                        pfd.close();
                        return null;
                    }
                }

                // Example: a 3264x2448 JPEG gives 2448/240 = 10 and 3264/427 = 7, so inSampleSize
                // is 10.
                options.inSampleSize = computeSampleSize(options,
                                                         THUMBNAIL_TARGET_SIZE_S, THUMBNAIL_TARGET_SIZE_L);
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The second pass decodes pixels at the sample size; OutOfMemoryError is caught
                // below, leaves bitmap null and closes pfd.
                options.inTempStorage = mDecodeBuffer;
                long t11 = System.currentTimeMillis();
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null,
                         options);
                long t21 = System.currentTimeMillis();
                Log.d(TAG, "A: got bitmap " + bitmap + " with sampleSize " + options.inSampleSize
                    + " took " + (t21 - t11));

                pfd.close();
            }
        } catch (IOException ex) {
            Log.d(TAG, "got io exception " + ex);
        } catch (OutOfMemoryError ex) {
            Log.d(TAG, "OOM issue :" + ex.toString());
            try {
                if (pfd != null) {
                    pfd.close();
                }
            } catch (IOException e) {
            }
        }
        // storeThumbnail ignores a null bitmap, so only successful decodes create provider rows.
        storeThumbnail(sThumbURI, bitmap, id);
        return bitmap;
    }

    /**
     * Fits source into a targetWidth x targetHeight bitmap. If scaleUp is false and the source is
     * smaller than the target on either side, it is not scaled: its centre is drawn onto a new
     * target-size bitmap whose uncovered area stays transparent. Example: an 80x200 source into
     * 110x110 takes src (0,45)-(80,155) and draws it at (15,0)-(95,110). Otherwise it scales so
     * the target is covered and crops the centre.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source,
                                   int targetWidth, int targetHeight, boolean scaleUp) {
        int deltaX = source.getWidth() - targetWidth;
        int deltaY = source.getHeight() - targetHeight;
        Bitmap b2;
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);
            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(
                deltaXHalf,
                deltaYHalf,
                Math.min(targetWidth, source.getWidth()) + deltaXHalf,
                Math.min(targetHeight, source.getHeight()) + deltaYHalf);
            int dstX = (targetWidth - src.width()) / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
            Log.d(TAG, "draw " + src.toString() + " ==> " + dst.toString());
            c.drawBitmap(source, src, dst, null);
        } else {
            // Comparing aspect ratios picks the side that must match the target exactly, so the
            // other side overflows and is cropped. Scale factors from 0.9 to 1 are not applied,
            // and the slightly larger source is cropped directly. The scaler passed in is
            // overwritten or ignored.
            float bitmapWidthF = source.getWidth();
            float bitmapHeightF = source.getHeight();
            float bitmapAspect = bitmapWidthF/bitmapHeightF;
            float viewAspect   = (float) targetWidth/targetHeight;
            if (bitmapAspect > viewAspect) {
               float scale = targetHeight / bitmapHeightF;
               if (scale < .9F || scale > 1F) {
                   scaler.setScale(scale, scale);
               } else {
                   scaler = null;
               }
            } else {
               float scale = targetWidth / bitmapWidthF;
               if (scale < .9F || scale > 1F) {
                   scaler.setScale(scale, scale);
               } else {
                   scaler = null;
               }
            }

            Bitmap b1;
            if (scaler != null) {
                b1 = Bitmap.createBitmap(source, 0, 0,
                                         source.getWidth(), source.getHeight(), scaler,
                                         true);
            } else {
                b1 = source;
            }

            // Centre crop offsets, never negative, so a side that already equals the target is
            // taken from 0.
            int dx1 = Math.max(0, b1.getWidth() - targetWidth);
            int dy1 = Math.max(0, b1.getHeight() - targetHeight);

            b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, targetWidth, targetHeight);

            // Only the intermediate scaled copy is recycled here; the source stays with the
            // caller.
            if (b1 != source) {
                b1.recycle();
            }
        }

        return b2;
    }

    /**
     * Takes a frame from the video at filePath with the shared retriever and stores a non-null
     * frame as the video row's provider thumbnail. The caller owns the returned bitmap.
     */
    private Bitmap createVideoThumbnail(String filePath, long id) {
        Log.d(TAG, " getting video thumbnail for " + filePath);
        if (mRetriever == null) {
            mRetriever = new MediaMetadataRetriever();
        }
        mRetriever.setDataSource(filePath);
        Bitmap bitmap = mRetriever.getFrameAtTime();
        Log.d(TAG, " video thumbnail done ");

        if (bitmap == null)
        {
            Log.d(TAG, " video thumbnail is null ");
        }
        else
        {
            storeThumbnail(sVideoThumbURI, bitmap, id);
        }
        return bitmap;
    }

    /**
     * Uses the bytes returned by getThumbnailNative for filePath only when they decode to at least
     * 240 pixels on both sides. The raw bytes are stored first, and a sampled bitmap is decoded
     * only if that store succeeded; otherwise null is returned.
     */
    private Bitmap createThumbnailFromEXIF(String filePath, long id) {
        if (filePath == null)
            return null;

        byte[] thumbData = getThumbnailNative(filePath);
        if (thumbData != null) {
            Log.d(TAG, " found thumbnail in exif header");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);
            int width = options.outWidth;
            int height = options.outHeight;
            if (width >= THUMBNAIL_TARGET_SIZE_S &&
                height >= THUMBNAIL_TARGET_SIZE_S) {
                if (storeThumbnail(thumbData, id, width, height)) {
                    options.inSampleSize = computeSampleSize(options,
                                                             THUMBNAIL_TARGET_SIZE_S, THUMBNAIL_TARGET_SIZE_L);
                    Log.d(TAG, "in createThumbnailFromExif using inSampleSize of " + options.inSampleSize);
                    options.inDither = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inJustDecodeBounds = false;
                    return BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);
                }
            }
        }
        return null;
    }

    /**
     * Integer division means a factor only grows once a side reaches a whole multiple of its
     * target, and a 0 for small images becomes 1. Example: 600x400 gives 400/240 = 1 and 600/427 =
     * 1, so 1; 200x300 gives 0 and 0, so 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int targetS,
                                         int targetL) {
        int w = options.outWidth;
        int h = options.outHeight;
        int longBorder = Math.max(w, h);
        int shortBorder = Math.min(w, h);
        int candidateS = shortBorder / targetS;
        int candidateL = longBorder / targetL;
        int candidate = Math.max(candidateS, candidateL); // find the larger one
        return candidate == 0 ? 1 : candidate;
    }

    /**
     * Rotates about the centre into a new bitmap, leaving the input for the caller to recycle;
     * zero degrees or a null bitmap returns the argument itself.
     */
    static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                                    b.getHeight(), m, true);
        }
        return b;
    }

    /**
     * Collects every .jpg path in DCIM/.thumbnails, removes those named by a _data value in the
     * image thumbnail table, and deletes the rest. A stop request ends it early, during listing or
     * deletion. Exceptions are only logged, and the cursor is closed in finally.
     */
    private void pruneDeadThumbnailFiles() {
        HashSet<String> existingFiles = new HashSet<String>();
        String directory = Environment.getExternalStorageDirectory() + "/DCIM/.thumbnails";
        String[] files = new File(directory).list();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (mStopFlag) {
                    return;
                }
                String name = files[i];
                if (name.endsWith(".jpg")) {
                    // Full paths are kept because rows from the thumbnail table remove entries by
                    // exact string equality.
                    String fullPathString = directory + "/" + name;
                    existingFiles.add(fullPathString);
                }
            }
            Cursor c = null;
            try {
                c = mContentResolver.query(sThumbURI,
                                                  new String[] {
                                                      "_data"
                                                  },
                                null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        String fullPathString = c.getString(0);
                        existingFiles.remove(fullPathString);
                    } while (c.moveToNext());
                }

                for (String fileToDelete : existingFiles) {
                    Log.d(TAG, "fileToDelete is " + fileToDelete);
                    if (!mStopFlag) {
                        try {
                            (new File(fileToDelete)).delete();
                        } catch (SecurityException ex) {
                        }
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception During Prune thumbnail file");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Free bytes are available blocks times block size, cast to long before multiplying so large
     * volumes cannot overflow int. Below 2 MiB the notification is posted and mStopFlag is set,
     * which ends loopCursor before the current row is processed.
     */
    private void checkLowStorage() {
        String storageDirectory = Environment.getExternalStorageDirectory().toString();
        StatFs stat = new StatFs(storageDirectory);

        long availableSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        if (availableSize < LOW_STORAGE_THRESHOLD) {
            checkLowStorageFinished();
        }
    }

    /**
     * Posts an auto-cancelling warning notification whose tap opens the Settings activity named in
     * the intent, then sets mStopFlag to end the scan.
     */
    private void checkLowStorageFinished() {
              //get handle to Notification Manager
        Log.d(TAG, "Low Storage");
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.not_enough_space);
        String text = context.getString(R.string.select_to_check);
                    //Create a notification
        Notification notification = new Notification(android.R.drawable.stat_sys_warning,
                    "", System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        Intent notificationIntent = new Intent();

        notificationIntent.setClassName("com.android.settings",
                    "com.android.settings.deviceinfo.Memory");
        notificationIntent.setAction(Intent.ACTION_MAIN);
        PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, text, contentIntent);
        notificationManager.notify(TAG_NOTIFICATION_ID, notification);
        mStopFlag = true;
    }

    /**
     * Native method; createThumbnailFromEXIF treats its result as JPEG bytes and a null result as
     * nothing to use.
     */
    private native byte[] getThumbnailNative(String filePath);
}
