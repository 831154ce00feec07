/*
 * Produces device identifiers, preferring the system ANDROID_ID cached in preferences and falling
 * back to a hash-built UUID or a stored random installation ID.
 */
package com.meta.base.utils;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class DeviceUtil {

    // Known shared ANDROID_ID returned by some devices; not cached
    private static final String DEFAULT_ANDROID_ID = "9774d56d682e549c";

    /**
     * Returns the cached value if present; otherwise reads Settings and caches it unless it is the
     * shared default. An exception leaves whatever was read so far, possibly empty.
     */
    public static String getAndroidId() {
        String androidId = "";
        try {
            androidId = SpUtil.getString(SpUtil.ANDROID_ID, "");
            if (TextUtils.isEmpty(androidId)) {
                androidId = Settings.System.getString(LibApp.getContext().getContentResolver(), Settings.System.ANDROID_ID);
                if(!DEFAULT_ANDROID_ID.equals(androidId)) {
                    SpUtil.saveString(SpUtil.ANDROID_ID, androidId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    public static String getUniqueID(){
        String m_szDevIDShort = "";
        try {
            // Builds a 15-character string: "35" plus one digit per Build field, its length mod
            // 10; a BOARD of length 12 contributes 2.
            m_szDevIDShort = "35" +
                    (Build.BOARD.length() % 10) +
                    (Build.BRAND.length() % 10) +
                    (Build.CPU_ABI.length() % 10) +
                    (Build.DEVICE.length() % 10) +
                    (Build.DISPLAY.length() % 10) +
                    (Build.HOST.length() % 10) +
                    (Build.ID.length() % 10) +
                    (Build.MANUFACTURER.length() % 10) +
                    (Build.MODEL.length()%10) +
                    (Build.PRODUCT.length() % 10) +
                    (Build.TAGS.length() % 10) +
                    (Build.TYPE.length() % 10) +
                    (Build.USER.length() % 10);
            try {
                // The serial's hash fills the low 64 bits and the field-digit hash the high; if
                // SERIAL cannot be read, the installation ID's hash is used instead.
                String serial = android.os.Build.class.getField("SERIAL").get(null).toString();
                UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
                return deviceUuid.toString();
            } catch (Exception exception) {
                Log.e("error",exception.toString());
                UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), getInstallationId().hashCode());
                return deviceUuid.toString();
            }
        } catch (Exception e) {
            // Reached if any Build field is null, returning the raw installation ID.
            return getInstallationId();
        }
    }

    public static String getOnlyYou(){
        String androidId = getAndroidId();
        if(!TextUtils.isEmpty(androidId)){
            return androidId;
        }else{
            return getUniqueID();
        }
    }

    /**
     * If SpUtil is uninitialised, reads give empty and writes are skipped, so every call returns a
     * new random ID.
     */
    public static String getInstallationId() {
        String id = "";
        id = SpUtil.getString(SpUtil.INSTALLATION, "");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = UUID.randomUUID().toString();
        SpUtil.saveString(SpUtil.INSTALLATION, id);
        return id;
    }
}
