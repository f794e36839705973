/*
 * Stand-in for the device that runs the app. Robolectric is the host; this class does the part of
 * the device's system that Robolectric leaves out: it takes a folder as the card, registers the
 * manifest's receiver with all of its intent filters, adds the card's images to the media store
 * stand-in as the media scanner does, delivers broadcasts, and creates, starts and destroys
 * ThumbnailService whenever the app calls startService or stopService.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.motorola.thumbnailservice.ThumbnailService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class Device {
    /** The broadcasts' data: the device's name for its card. */
    static final Uri CARD = Uri.parse("file:///sdcard");
    /** The image types that the media scanner adds, by file extension. */
    static final String[][] MIME_TYPES = {
        {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
        {"gif", "image/gif"}, {"bmp", "image/bmp"}, {"webp", "image/webp"}
    };

    public final Application app = RuntimeEnvironment.getApplication();
    public final File card;
    /** The running service, or null. */
    public ServiceController<ThumbnailService> service;
    public final MediaStoreProvider mediaStore;
    private final List<Thread> mScans = new ArrayList<>();
    private int mStartId = 0;

    /**
     * Mounts card in the given state (an Environment.MEDIA_* value) with freeBytes free, and
     * registers the media store stand-in.
     */
    public Device(File card, String state, long freeBytes) throws Exception {
        this.card = card.getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(this.card.toPath());
        ShadowEnvironment.setExternalStorageState(state);
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Robolectric registers a manifest receiver for its actions alone: register it again with
        // the manifest's intent filters, data schemes included.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            app.unregisterReceiver(w.broadcastReceiver);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(
                    new ComponentName(app, w.broadcastReceiver.getClass()))) {
                app.registerReceiver(w.broadcastReceiver, filter);
            }
        }
    }

    /** The media scanner's part: adds each image file of the card, hidden folders left out. */
    public void scanMedia() throws IOException {
        scanFolder(card);
    }

    private void scanFolder(File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scanFolder(file);
                continue;
            }
            for (String[] type : MIME_TYPES) {
                if (name.endsWith("." + type[0])) {
                    ContentValues values = new ContentValues();
                    values.put("_data", file.getPath());
                    values.put("mime_type", type[1]);
                    values.put("orientation", orientation(file));
                    values.put("datetaken", file.lastModified());
                    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
        }
    }

    /** The rotation in degrees that the file's EXIF orientation gives, or 0. */
    private static int orientation(File file) throws IOException {
        switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    /** Makes getRunningTasks report count tasks. */
    public void setRunningTasks(int count) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.nCopies(count, new ActivityManager.RunningTaskInfo()));
    }

    /**
     * Sends the broadcast as the device does, with the card as data where the device gives it,
     * then does what the app asked of the service.
     */
    public void send(String action) {
        Intent intent = new Intent(action);
        if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equals(Intent.ACTION_MEDIA_EJECT)) {
            intent.setData(CARD);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadow = shadowOf(app);
        while (shadow.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
                System.out.println("ThumbnailService destroyed");
            }
        }
        for (Intent start; (start = shadow.getNextStartedService()) != null; ) {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            if (service == null) {
                service = Robolectric.buildService(ThumbnailService.class, start).create();
                System.out.println("ThumbnailService created");
            }
            service.withIntent(start).startCommand(0, ++mStartId);
            // The service names no thread: its scan is the new thread with Java's default name.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                    mScans.add(t);
                }
            }
        }
    }

    /** Waits up to millis, or with 0 until they end, for the scans to end. */
    public void awaitScans(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (Thread scan : mScans) {
            scan.join(millis == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
        }
        mScans.removeIf(scan -> !scan.isAlive());
    }

    /**
     * The mini thumbnail JPEG in the slot of image id, or null unless the slot is ready and holds
     * magic.
     */
    public byte[] miniThumbnail(long id, long magic) throws IOException {
        File file = new File(card, "dcim/.thumbnails/.thumbdata3-"
                + MediaStore.Images.Media.EXTERNAL_CONTENT_URI.hashCode());
        if (!file.exists()) {
            return null;
        }
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            long pos = id * 10000;
            if (r.length() < pos + 13) {
                return null;
            }
            r.seek(pos);
            if (r.readByte() != 1 || r.readLong() != magic) {
                return null;
            }
            byte[] data = new byte[r.readInt()];
            r.readFully(data);
            return data;
        }
    }

    /** The .jpg files in the card's DCIM/.thumbnails. */
    public Set<String> thumbnailFiles() {
        Set<String> names = new HashSet<>();
        String[] files = new File(card, "DCIM/.thumbnails").list();
        for (String name : files == null ? new String[0] : files) {
            if (name.endsWith(".jpg")) {
                names.add(name);
            }
        }
        return names;
    }
}
