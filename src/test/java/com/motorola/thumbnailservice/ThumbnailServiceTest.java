/*
 * Drives ThumbnailService end to end under Robolectric through host.Device. Each test writes image
 * files into a temporary folder that serves as the card, boots the Device so the media store gets
 * a row per image, sends broadcasts and waits for the service's scan threads. It then reads the
 * images table's mini_thumb_magic column, the thumbnails table and the mini thumbnail data file.
 * In these tests magic 0 marks an image the scan has not handled, -1 one it could not decode, and
 * any other value a mini thumbnail it made. The last three tests call computeSampleSize, transform
 * and rotate directly.
 */
package com.motorola.thumbnailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import host.Device;
import host.MediaStoreProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailServiceTest {
    private static final String SCANNER_FINISHED = Intent.ACTION_MEDIA_SCANNER_FINISHED;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by boot, or directly in the stop test; every helper below reads it, so it must be set
     * before they run.
     */
    private Device device;

    /** Writes a JPEG, PNG or WEBP image of one colour, by the name's extension. */
    private File image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The extension picks the format, and any other name, ".jpeg" included, gets JPEG at
            // quality 90.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP
                    : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Mounts the folder as the card and adds its images to the media store. */
    private Device boot(String state, long free) throws Exception {
        // scanMedia adds rows only for image files present at this moment, so each test writes its
        // images before calling boot.
        device = new Device(folder.getRoot(), state, free);
        device.scanMedia();
        return device;
    }

    private void scan() throws Exception {
        device.send(SCANNER_FINISHED);
        // A limit of 0 joins every scan thread with no timeout, so a scan that never ends hangs
        // the test instead of failing it.
        device.awaitScans(0);
    }

    private ContentResolver resolver() {
        return device.app.getContentResolver();
    }

    private long[] imageRow(String name) {
        try (Cursor c = resolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "mini_thumb_magic"}, "_data=?",
                new String[] {new File(folder.getRoot(), name).getPath()}, null)) {
            // Fails, naming the file, when no row exists, for example for a name the Device scan
            // does not add.
            assertTrue(name, c.moveToFirst());
            return new long[] {c.getLong(0), c.getLong(1)};
        }
    }

    private long magic(String name) {
        return imageRow(name)[1];
    }

    /**
     * Writes the column straight into the media store. This makes a row look unhandled (0) or
     * gives it a magic that no mini thumbnail slot holds.
     */
    private void setMagic(String name, long magic) {
        ContentValues values = new ContentValues();
        values.put("mini_thumb_magic", magic);
        resolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, "_data=?",
                new String[] {new File(folder.getRoot(), name).getPath()});
    }

    private int thumbnailRows() {
        try (Cursor c = resolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The screen's state is the receiver's; the device turns it on. */
    private void screenOn() {
        // onReceive is called on a new receiver instance without a broadcast; any startService it
        // asks for stays queued until the next device.send handles it.
        new ThumbnailIntentReceiver().onReceive(device.app, new Intent(Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void scanMakesAThumbnailAndAMiniThumbnailOfEachDecodableImage() throws Exception {
        image("photo.jpg", 640, 480);
        image("tall.png", 100, 300);
        // The WEBP file gets a media row, since Device adds webp, but the assertions below expect
        // the scan to leave its magic at 0.
        image("skipped.webp", 50, 50);
        // A ".jpg" name also gets a media row, but its bytes cannot be decoded, so the scan marks
        // it -1.
        try (FileWriter out = new FileWriter(new File(folder.getRoot(), "broken.jpg"))) {
            out.write("not an image");
        }
        boot(Environment.MEDIA_MOUNTED, 1L << 30);
        scan();

        for (String name : new String[] {"photo.jpg", "tall.png"}) {
            long[] row = imageRow(name);
            assertNotEquals(0, row[1]);
            assertNotEquals(-1, row[1]);
            // miniThumbnail gives null unless the slot's ready byte is 1 and its magic matches,
            // and a null here fails at mini.length.
            byte[] mini = device.miniThumbnail(row[0], row[1]);
            Bitmap miniBitmap = BitmapFactory.decodeByteArray(mini, 0, mini.length);
            // Both the 640x480 and the 100x300 source give a square 110x110 mini thumbnail.
            assertEquals(110, miniBitmap.getWidth());
            assertEquals(110, miniBitmap.getHeight());
            try (Cursor c = resolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[] {"width", "height", "_data"}, "image_id=?",
                    new String[] {String.valueOf(row[0])}, null)) {
                assertTrue(name, c.moveToFirst());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Decoding the bounds reads only the file header. Even the PNG source gets a JPEG
                // thumbnail, and the row's width and height match the file.
                BitmapFactory.decodeFile(c.getString(2), options);
                assertEquals("image/jpeg", options.outMimeType);
                assertEquals(c.getInt(0), options.outWidth);
                assertEquals(c.getInt(1), options.outHeight);
                if (name.equals("photo.jpg")) {
                    assertEquals(320, c.getInt(0)); // sampled at 2
                }
            }
        }
        assertEquals(-1, magic("broken.jpg"));
        assertEquals(0, magic("skipped.webp"));
        // One row for each of the two decodable, handled images. The WEBP and broken files add
        // none.
        assertEquals(2, thumbnailRows());
    }

    @Test
    public void fullScanDeletesThumbnailFilesThatNoRowNames() throws Exception {
        image("photo.jpg", 64, 48);
        // The Device scan skips names starting with a dot, so this file gets no image row and no
        // thumbnail row names it.
        File stale = new File(folder.getRoot(), "DCIM/.thumbnails/stale.jpg");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        boot(Environment.MEDIA_MOUNTED, 1L << 30);
        scan();

        assertFalse(stale.exists());
        // The one file left is the thumbnail made for photo.jpg, and thumbnailFiles counts only
        // .jpg names.
        assertEquals(1, device.thumbnailFiles().size());
    }

    /** A media store in which the service is stopped just as it reads the thumbnail rows. */
    public static class StoppingMediaStore extends MediaStoreProvider {
        /**
         * Static because the test hands these to the provider instance before the scan and reads
         * them after it.
         */
        static Device device;
        static Cursor thumbnails;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            Cursor c = super.query(uri, projection, selection, args, order);
            if (uri.equals(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)) {
                // Raises the service's private stop flag at the moment it reads the thumbnail
                // rows, as a stop in the middle of pruning would.
                ReflectionHelpers.setField(device.service.get(), "mStopFlag", true);
                thumbnails = c;
            }
            return c;
        }
    }

    @Test
    public void stopWhilePruningClosesTheThumbnailCursor() throws Exception {
        File stale = new File(folder.getRoot(), "DCIM/.thumbnails/stale.jpg");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        device = new Device(folder.getRoot(), Environment.MEDIA_MOUNTED, 1L << 30);
        // No scanMedia is called, so the images table is empty and the scan goes straight to the
        // thumbnail rows.
        Robolectric.setupContentProvider(StoppingMediaStore.class, "media");
        StoppingMediaStore.device = device;
        scan();

        // The stale file survives because the stop flag was already set when pruning began.
        assertTrue(stale.exists());
        assertTrue(StoppingMediaStore.thumbnails.isClosed());
    }

    @Test
    public void readyMiniThumbnailsAreKeptAndOthersMadeAgain() throws Exception {
        image("a.jpg", 64, 48);
        image("b.jpg", 64, 48);
        boot(Environment.MEDIA_MOUNTED, 1L << 30);
        scan();
        long magicB = magic("b.jpg");

        // Another magic in a's row no longer matches its slot.
        setMagic("a.jpg", 42);
        scan();
        assertNotEquals(42, magic("a.jpg"));
        assertEquals(magicB, magic("b.jpg"));
        // Remaking a's thumbnails adds no second thumbnail row.
        assertEquals(2, thumbnailRows());

        // A mini thumbnail file too short to hold the slot.
        File data = new File(folder.getRoot(), "dcim/.thumbnails/.thumbdata3-"
                + MediaStore.Images.Media.EXTERNAL_CONTENT_URI.hashCode());
        try (RandomAccessFile r = new RandomAccessFile(data, "rw")) {
            // With length 0, every slot is too short. Device needs at least id*10000+13 bytes: a
            // ready byte, an 8-byte magic and a 4-byte length.
            r.setLength(0);
        }
        scan();
        assertNotEquals(magicB, magic("b.jpg"));
        // b gets a new magic, and its slot now holds that magic.
        assertNotNull(device.miniThumbnail(imageRow("b.jpg")[0], magic("b.jpg")));
    }

    @Test
    public void galleryStopsTheServiceUntilItStops() throws Exception {
        image("photo.jpg", 64, 48);
        boot(Environment.MEDIA_MOUNTED, 1L << 30);
        scan();
        device.send(ThumbnailIntentReceiver.MEDIA_GALLERY_STARTED);
        // The gallery broadcast made the app stop the service, and send destroyed it.
        assertNull(device.service);
        setMagic("photo.jpg", 0);
        scan();
        // Resetting the magic to 0 marks the photo as unhandled, yet a scan request while the
        // gallery runs starts no service.
        assertNull(device.service);
        assertEquals(0, magic("photo.jpg"));

        device.send(ThumbnailIntentReceiver.MEDIA_GALLERY_STOPPED);
        // Stopping the gallery starts the service again, and its scan picks up the photo whose
        // magic was reset.
        device.awaitScans(0);
        assertNotNull(device.service);
        assertNotEquals(0, magic("photo.jpg"));
    }

    /** A card with one photo on a device with two running tasks and the screen on. */
    private void bootBusy() throws Exception {
        image("photo.jpg", 64, 48);
        boot(Environment.MEDIA_MOUNTED, 1L << 30);
        // Two running tasks with the screen on make the device count as busy, so a scan waits.
        device.setRunningTasks(2);
        screenOn();
    }

    @Test
    public void unmountOrEjectStopsTheServiceAndItsScan() throws Exception {
        bootBusy();
        for (String action : new String[] {Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_UNMOUNTED}) {
            device.send(SCANNER_FINISHED);
            device.send(action);
            // The check follows each action at once, so the scan started just before is cut off
            // before it can write anything.
            assertNull(action, device.service);
        }
        // Returning at all shows the waiting scan threads ended once the service stopped.
        device.awaitScans(0);
        assertEquals(0, magic("photo.jpg"));
        assertEquals(0, thumbnailRows());
    }

    @Test
    public void busyDeviceWaitsUntilTheScreenIsOff() throws Exception {
        bootBusy();
        device.send(SCANNER_FINISHED);
        // Waits at most one second. The photo stays untouched because the scan is still waiting.
        device.awaitScans(1000);
        assertEquals(0, magic("photo.jpg"));

        device.send(Intent.ACTION_SCREEN_OFF);
        device.awaitScans(0);
        assertNotEquals(0, magic("photo.jpg"));
    }

    @Test
    public void cutShortRunResumesAfterTheRecordedImage() throws Exception {
        String[] names = {"old.jpg", "recorded.jpg", "new.jpg"};
        for (int i = 0; i < names.length; i++) {
            // lastModified becomes each image's datetaken: 1,000,000, 2,000,000 and 3,000,000 ms
            // for old, recorded and new.
            image(names[i], 64, 48).setLastModified(1000000L * (i + 1));
        }
        // The Device scan skips this file because its name starts with a dot.
        File record = new File(folder.getRoot(), ".lastthumbnail.txt");
        try (FileWriter out = new FileWriter(record)) {
            out.write(new File(folder.getRoot(), "recorded.jpg").getPath());
        }
        boot(Environment.MEDIA_MOUNTED, 1L << 30);
        scan();

        assertEquals(0, magic("new.jpg"));
        assertEquals(0, magic("recorded.jpg"));
        // Only old.jpg, whose datetaken of 1,000,000 is below the recorded image's 2,000,000, gets
        // a magic, and the record file is then deleted.
        assertNotEquals(0, magic("old.jpg"));
        assertFalse(record.exists());
    }

    @Test
    public void lowStorageNotifiesAndStopsTheScan() throws Exception {
        image("photo.jpg", 64, 48);
        // 2,093,056 bytes free, just under 2 MiB.
        boot(Environment.MEDIA_MOUNTED, 2 * 1024 * 1024 - 4096);
        scan();

        NotificationManager nm =
                (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(ThumbnailService.TAG_NOTIFICATION_ID);
        assertEquals("Not enough storage space", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Select to check the storage settings",
                n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The notification is posted and the photo is left unhandled.
        assertEquals(0, magic("photo.jpg"));
    }

    @Test
    public void readOnlyCardIsNotScanned() throws Exception {
        image("photo.jpg", 64, 48);
        boot(Environment.MEDIA_MOUNTED_READ_ONLY, 1L << 30);
        scan();
        // On a read-only card the service runs, but its scan writes nothing.
        assertNotNull(device.service);
        assertEquals(0, magic("photo.jpg"));
    }

    @Test
    public void sampleSizeTakesTheLargerRatioAndIsAtLeastOne() throws Exception {
        Method compute = ThumbnailService.class.getDeclaredMethod("computeSampleSize",
                BitmapFactory.Options.class, int.class, int.class);
        // The method is private. invoke(null, ...) works only because it is static.
        compute.setAccessible(true);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 3264;
        options.outHeight = 2448;
        // The expected values match the larger of outWidth/427 and outHeight/240, rounded down.
        // Here 3264/427 ≈ 7.6 and 2448/240 = 10.2 give 10, then 4270/427 = 10 and 240/240 = 1 give
        // 10, and 100x100 gives ratios below 1, raised to 1.
        assertEquals(10, compute.invoke(null, options, 240, 427));
        options.outWidth = 4270;
        options.outHeight = 240;
        assertEquals(10, compute.invoke(null, options, 240, 427));
        options.outWidth = 100;
        options.outHeight = 100;
        assertEquals(1, compute.invoke(null, options, 240, 427));
    }

    @Test
    public void transformCentresASmallSourceAndCropsALargeOne() {
        Bitmap small = Bitmap.createBitmap(80, 200, Bitmap.Config.ARGB_8888);
        small.eraseColor(Color.RED);
        Bitmap centred = ThumbnailService.transform(new Matrix(), small, 110, 110, false);
        assertEquals(110, centred.getWidth());
        assertEquals(Color.RED, centred.getPixel(55, 55));
        // Centring the 80 columns in 110 leaves (110 - 80) / 2 = 15 transparent columns on each
        // side, so x = 5 reads 0 and x = 55 is red.
        assertEquals(0, centred.getPixel(5, 55));

        // 320x240 scales to about 147x110; the 18 columns cropped on the left hold the green.
        Bitmap large = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        large.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 240; y++) {
                large.setPixel(x, y, Color.GREEN);
            }
        }
        Bitmap cropped = ThumbnailService.transform(new Matrix(), large, 110, 110, false);
        assertEquals(110, cropped.getWidth());
        assertEquals(110, cropped.getHeight());
        // The 20 green source columns scale to about 20 * 110 / 240 ≈ 9 columns, all within the
        // cropped strip, so column 0 is blue.
        assertEquals(Color.BLUE, cropped.getPixel(0, 55));
    }

    @Test
    public void rotateTurnsTheBitmapOnlyForNonZeroDegrees() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // At 0 degrees the same instance comes back. At 90 degrees the 40x20 bitmap becomes 20x40.
        assertSame(b, ThumbnailService.rotate(b, 0));
        Bitmap turned = ThumbnailService.rotate(b, 90);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }
}
