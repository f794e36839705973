/*
 * Checks that two MEDIA_SCANNER_FINISHED broadcasts with different file URIs reach the manifest
 * receiver and together lead to exactly one ThumbnailService start request, read from
 * Robolectric's queue of started services.
 */
package com.motorola.thumbnailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import host.Device;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailIntentReceiverTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scannerFinishedOnTheCardAsksForTheService() throws Exception {
        // Building the Device registers the receiver again with the manifest's intent filters,
        // data schemes included, so broadcasts carrying file: URIs reach it.
        Device device = new Device(folder.getRoot(), Environment.MEDIA_MOUNTED, 1L << 30);
        for (String card : new String[] {"file:///sdcard", "file:///mnt/usb"}) {
            device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse(card)));
        }
        // sendBroadcast only queues delivery, so the main looper must run before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(device.app).getNextStartedService();
        assertEquals(ThumbnailService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(device.app).getNextStartedService());
    }
}
