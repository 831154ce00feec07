/*
 * Debug logging entry point whose body is empty, so calls print nothing.
 */
package com.meta.base.utils;

public class L {


    public static void d(String tag,String msg){
    }
}
