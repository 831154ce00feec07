/*
 * Converts between dp and pixels with the screen density, adding 0.5 to round: 10 dp at density
 * 2.75 gives 28 px.
 */
package com.meta.base.utils;

public class DisplayUtil {
    public static int dip2px(float dpVal) {
        return (int)(dpVal * LibApp.getContext().getResources().getDisplayMetrics().density + 0.5F);
    }

    public static int px2dip(float pxVal) {
        return (int)(pxVal / LibApp.getContext().getResources().getDisplayMetrics().density + 0.5F);
    }
}
