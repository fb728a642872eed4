/*
 * Keeps the running Application as a static instance and tracks open activities in a list. It also
 * offers setup calls for location and the OSS client, plus two push hooks that only log.
 * addActivity adds activities to the list and finishActivity removes them; the no-argument
 * finishActivity closes them all and kills the process. initBaiDuLocation fills StaticVariable
 * with the device id and the latest known coordinates, and adds a city name later from a
 * background thread.
 */
package com.smart.android.smartcolor.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The app's Application: its own instance, the list of open activities, and the start of the services.
public class BaseApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static BaseApplication instance;
    /**
     * Kept in insertion order with no duplicates, because addActivity adds only what is absent.
     */
    private final List<Activity> activities = new ArrayList<>();
    private OSSClient ossClient;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public void finishActivity(Activity activity) {
        // The activity is removed even when it is already finishing; finish is called only when it
        // isn't, so a repeat call does nothing more.
        activities.remove(activity);
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Closes every open activity and ends the process.
     */
    public void finishActivity() {
        // The loop runs over a copy, so changes to the list during the loop cannot break the
        // iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
        // finish only schedules closing and the kill follows at once, so these activities' later
        // lifecycle callbacks may never run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Huawei push token: this build has no push service to hand a token to.
     */
    public void getToken() {
        Utility.mylog("getToken: no push service");
    }

    /**
     * Aliyun push channel: this build has no push service to register with.
     */
    public void initCloudChannel(Context context) {
        Utility.mylog("initCloudChannel: no push service");
    }

    /**
     * Sets the device id, and the position and city from the last known location of any provider.
     */
    @SuppressLint("HardwareIds")
    public void initBaiDuLocation() {
        // The device id is stored before any location work, so it is set even when no fix is found
        // or the permission is missing.
        StaticVariable.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        Location location = null;
        try {
            // Only enabled providers are asked, and the newest fix by time wins; for example, a
            // fix at time 100 beats one at time 90.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the provider calls throw, and the newest fix found
            // before the throw is kept.
            Utility.mylog("initBaiDuLocation: " + e.getMessage());
        }
        // With no fix, the stored position and city are left unchanged.
        if (location == null) return;
        StaticVariable.setLatitude(location.getLatitude());
        StaticVariable.setLongitude(location.getLongitude());
        final Location found = location;
        // Geocoding can block on the network, so it runs on its own thread. The city arrives after
        // the coordinates and stays unchanged when the lookup fails or finds nothing.
        new Thread(() -> {
            try {
                // Asks for one address in the China locale and uses its locality as the city name.
                List<Address> addresses = new Geocoder(this, Locale.CHINA).getFromLocation(found.getLatitude(), found.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    StaticVariable.setCityName(addresses.get(0).getLocality());
                }
            } catch (Exception e) {
                Utility.mylog("initBaiDuLocation: " + e.getMessage());
            }
        }).start();
    }

    public void initOss() {
        OSSPlainTextAKSKCredentialProvider provider = new OSSPlainTextAKSKCredentialProvider("YOUR_OSS_ACCESS_KEY_ID", "YOUR_OSS_ACCESS_KEY_SECRET");
        // The endpoint goes through mapUrl, so the server property redirects it the same way as
        // the API root.
        ossClient = new OSSClient(getApplicationContext(), ApiUtils.mapUrl("https://oss.example"), provider);
    }

    public OSSClient getOssClient() {
        return ossClient;
    }
}
