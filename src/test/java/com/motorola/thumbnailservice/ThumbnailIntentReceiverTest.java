package com.motorola.thumbnailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailIntentReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(String card) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse(card)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerFinishedOnTheCardStartsTheService() {
        send("file:///sdcard");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ThumbnailService.class.getName(), started.getComponent().getClassName());
        send("file:///mnt/usb");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
