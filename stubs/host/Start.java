/*
 * The start: boots Robolectric, the host, with the app's manifest and resources, runs the device
 * stand-in on a card as the arguments say, and prints what a user would check.
 */
package host;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String USAGE = "usage: CARD [--read-only | --removed] [--free BYTES] [--tasks N]"
            + " BROADCAST[:SECONDS]...\n  BROADCAST: scanner-finished, gallery-started,"
            + " gallery-stopped, screen-on, screen-off, unmounted, eject;\n  :SECONDS waits at most"
            + " that long for the scan before the next broadcast (else until it ends)";
    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox: the arguments go by a property.
        System.setProperty("device.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] deviceArgs = System.getProperty("device.args", "").split("\n");
        if (deviceArgs[0].isEmpty()) {
            throw new IllegalArgumentException(USAGE);
        }
        File card = new File(deviceArgs[0]);
        String state = Environment.MEDIA_MOUNTED;
        long free = card.getUsableSpace();
        int tasks = 0;
        int i = 1;
        for (; i < deviceArgs.length && deviceArgs[i].startsWith("--"); i++) {
            switch (deviceArgs[i]) {
                case "--read-only": state = Environment.MEDIA_MOUNTED_READ_ONLY; break;
                case "--removed": state = Environment.MEDIA_REMOVED; break;
                case "--free": free = Long.parseLong(deviceArgs[++i]); break;
                case "--tasks": tasks = Integer.parseInt(deviceArgs[++i]); break;
                default: throw new IllegalArgumentException(USAGE);
            }
        }
        Device device = new Device(card, state, free);
        device.setRunningTasks(tasks);
        device.scanMedia();
        Set<String> thumbnailFiles = device.thumbnailFiles();
        for (; i < deviceArgs.length; i++) {
            String[] step = deviceArgs[i].split(":");
            // scanner-finished is sent as android.intent.action.MEDIA_SCANNER_FINISHED
            String action = "android.intent.action." + (step[0].startsWith("screen") ? "" : "MEDIA_")
                    + step[0].toUpperCase().replace('-', '_');
            System.out.println("broadcast " + action);
            device.send(action);
            device.awaitScans(step.length > 1 ? Math.max(1, Long.parseLong(step[1]) * 1000) : 0);
            System.out.println("  thumbnail rows: " + count(device, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI));
        }
        device.awaitScans(0);

        System.out.println("images:");
        try (Cursor c = device.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "mini_thumb_magic"}, null, null, "_id")) {
            while (c.moveToNext()) {
                boolean ready = device.miniThumbnail(c.getLong(0), c.getLong(2)) != null;
                System.out.println("  " + c.getString(1) + "  magic " + c.getLong(2)
                        + (ready ? "  mini thumbnail ready" : "  no mini thumbnail"));
            }
        }
        System.out.println("thumbnails:");
        try (Cursor c = device.app.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[] {"image_id", "width", "height", "_data"}, null, null, "_id")) {
            while (c.moveToNext()) {
                System.out.println("  image " + c.getLong(0) + "  " + c.getInt(1) + "x" + c.getInt(2)
                        + "  " + c.getString(3));
            }
        }
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        thumbnailFiles.removeAll(device.thumbnailFiles());
        for (String name : thumbnailFiles) {
            System.out.println("deleted: DCIM/.thumbnails/" + name);
        }
        System.out.println("ThumbnailService " + (device.service != null ? "running" : "not running"));
        device.mediaStore.shutdown();
    }

    private static int count(Device device, android.net.Uri uri) {
        try (Cursor c = device.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
