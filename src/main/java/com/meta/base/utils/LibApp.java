/*
 * Holds one static Context set by init; getContext returns null until init runs.
 */
package com.meta.base.utils;

import android.content.Context;

public class LibApp {
    private static Context context;
    public static void init(Context _context){
        context = _context;
    }

    public static Context getContext(){
        return context;
    }
}
