/*
 * Starts and stops ThumbnailService in response to media scanner, gallery, storage and screen
 * broadcasts. A gallery-running flag keeps a finished card scan from starting the service while
 * the gallery is active. Screen state is kept in a static flag that other code reads through
 * getScreenStatus.
 */
package com.motorola.thumbnailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ThumbnailIntentReceiver extends BroadcastReceiver {
    static final String TAG = "ThumbnailIntentReceiver";
    static final String CARD = "file:///sdcard";
    static final String MEDIA_GALLERY_STARTED = "android.intent.action.MEDIA_GALLERY_STARTED";
    static final String MEDIA_GALLERY_STOPPED = "android.intent.action.MEDIA_GALLERY_STOPPED";
    static final String MEDIA_EJECT = "android.intent.action.MEDIA_EJECT";
    static final String MEDIA_UNMOUNTED = "android.intent.action.MEDIA_UNMOUNTED";
    static final String SCREEN_ON = "android.intent.action.SCREEN_ON";
    static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

    /**
     * Static, so it is shared by every receiver instance and readable without one; it starts true
     * until a SCREEN_OFF arrives.
     */
    private static boolean mScreenOn = true;
    /**
     * Per-instance, so it carries over only between broadcasts handled by the same receiver
     * object.
     */
    private boolean mGalleryRunning = false;

    public ThumbnailIntentReceiver() {
    }

    public static boolean getScreenStatus() {
        return mScreenOn;
    }

    @Override public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "received Intent " + intent.getAction() + ", mGalleryRunning is " + mGalleryRunning);
        if (intent.getDataString() != null) {
            Log.d(TAG, "received Intent -- data--" + intent.getDataString());
        }

        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
            if (mGalleryRunning == false) {
                // Only a scan whose data string is exactly CARD starts the service; any other path
                // is ignored.
                if (intent.getDataString().equals(CARD)) {
                Intent i = new Intent(context, ThumbnailService.class);
                context.startService(i);
                }
            }
        } else if (MEDIA_GALLERY_STARTED.equals(intent.getAction())) {
            mGalleryRunning = true;
            Intent i = new Intent(context, ThumbnailService.class);
            // Stopping here and setting the flag suppresses scan-triggered starts until
            // GALLERY_STOPPED clears it.
            context.stopService(i);
        } else if (MEDIA_GALLERY_STOPPED.equals(intent.getAction())) {
            mGalleryRunning = false;
            Intent i = new Intent(context, ThumbnailService.class);
            // Restarts unconditionally, even when no scan has finished since the gallery started.
            context.startService(i);

        } else if (SCREEN_ON.equals(intent.getAction())) {
            mScreenOn = true;
        } else if (SCREEN_OFF.equals(intent.getAction())) {
            mScreenOn = false;
        } else if (MEDIA_UNMOUNTED.equals(intent.getAction())) {
            // Unmount and eject both stop the service without touching either flag.
            Intent i = new Intent(context, ThumbnailService.class);
            context.stopService(i);
        } else if (MEDIA_EJECT.equals(intent.getAction())) {
            Intent i = new Intent(context, ThumbnailService.class);
            context.stopService(i);
        }
    }
}
