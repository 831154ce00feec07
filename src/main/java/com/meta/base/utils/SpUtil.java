/*
 * Wraps one private SharedPreferences file named meta_camera behind static typed getters and
 * setters; every method checks for initialisation, so before init writes are dropped and reads
 * fall back.
 */
package com.meta.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    public static final String ANDROID_ID = "camera_device_android_id";
    // 集成名
    private static final String SP_NAME = "meta_camera";
    public static final String INSTALLATION = "camera_installation_id";
    public static final String APP_START_TIME = "camera_app_start_time";
    public static final String APP_CHANNEL_ID = "camera_app_channel_id";
    private static SharedPreferences sharedPreferences;

    //Sp初始化
    public static void init(Context context){
        // Only the first init takes effect; later contexts are ignored.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        }
    }

    public static SharedPreferences get(){
        return sharedPreferences;
    }


    //写入字符串
    public static void saveString(String key,String value){
        // apply writes to disk asynchronously.
        if (sharedPreferences != null)
            sharedPreferences.edit().putString(key,value).apply();
    }

//读取字符串
    public static String getString(String key,String value){
        if (sharedPreferences != null)
            return sharedPreferences.getString(key,value);
        // Uninitialised reads return an empty string rather than the caller's default, unlike
        // getLong and getBoolean.
        return "";
    }


    //写入Long
    public static void saveLong(String key,Long value){
        // The Long is unboxed, so a null value throws.
        if (sharedPreferences != null)
            sharedPreferences.edit().putLong(key,value).apply();
    }
    //读取
    public static Long getLong(String key,Long value){
        // A null default throws on unboxing once preferences exist.
        if (sharedPreferences != null)
            return sharedPreferences.getLong(key,value);
        return value;
    }

    //写入布尔值
    public static void saveBoolean(String key, Boolean value) {
        // A null Boolean throws when unboxed.
        if (sharedPreferences != null)
            sharedPreferences.edit().putBoolean(key,value).apply();
    }

    //读取布尔值
    public static Boolean getBoolean(String key,Boolean value){
        // Returns the caller's default, possibly null, when uninitialised.
        if (sharedPreferences != null)
            return sharedPreferences.getBoolean(key,value);
        return value;
    }
}
