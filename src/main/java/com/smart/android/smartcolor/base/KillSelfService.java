package com.smart.android.smartcolor.base;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Waits for a delay, launches the given package's launch activity, then stops itself.
 */
public class KillSelfService extends Service {

    private static long stopDelayed = 2000;
    private Handler handler = new Handler();
    private String PackageName;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Delayed defaults to 2000 ms when absent; a null intent, which can arrive on a service
        // restart, carries nothing to launch, so the service just stops.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        stopDelayed = intent.getLongExtra("Delayed", 2000);
        PackageName = intent.getStringExtra("PackageName");
        handler.postDelayed(() -> {
            startActivity(getPackageManager().getLaunchIntentForPackage(PackageName));
            stopSelf();
        }, stopDelayed);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
