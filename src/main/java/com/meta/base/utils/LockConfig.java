package com.meta.base.utils;

/**
 * What the region-lock detector keeps in the preferences: the saved lock answers as JSON, and the
 * last location sent with the lock request. The lock key is the app's package name.
 */
public class LockConfig {
    /**
     * These names are stored on the device; renaming one loses what was saved.
     */
    private static final String VEST_LOCK_DATA = "camera_vest_lock_data";
    private static final String LOCATION_LAT = "camera_location_lat";
    private static final String LOCATION_LON = "camera_location_lon";

    /**
     * This package name is the key sent to the lock server.
     */
    public static String getLockKey() {
        return LibApp.getContext().getPackageName();
    }

    public static void saveVestLockData(String json) {
        SpUtil.saveString(VEST_LOCK_DATA, json);
    }

    public static String getVestLockData() {
        // An empty string means no answer has been saved yet.
        return SpUtil.getString(VEST_LOCK_DATA, "");
    }

    public static void saveLocationLat(String lat) {
        SpUtil.saveString(LOCATION_LAT, lat);
    }

    public static String getLocationLat() {
        return SpUtil.getString(LOCATION_LAT, "");
    }

    public static void saveLocationLon(String lon) {
        SpUtil.saveString(LOCATION_LON, lon);
    }

    public static String getLocationLon() {
        return SpUtil.getString(LOCATION_LON, "");
    }
}
