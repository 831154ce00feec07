package com.meta.base.utils

import android.app.Activity
import android.content.pm.PackageManager

/**
 * Checks and asks for runtime permissions. The answer reaches request's callback once the host
 * Activity forwards its onRequestPermissionsResult to onRequestPermissionsResult here.
 */
object PermissionHelper {
    private const val REQUEST_CODE = 1335
    /**
     * Only one request is tracked: a second request before the answer replaces the first callback,
     * which then never runs.
     */
    private var pending: ((List<String>) -> Unit)? = null

    /**
     * True when every permission is granted; no permissions at all count as granted.
     */
    fun checkPermission(activity: Activity, permissions: Array<String>?): Boolean =
        permissions.orEmpty().all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks for the permissions; callback gets the denied ones, an empty list when all are granted.
     */
    fun request(activity: Activity, permissions: Array<String>?, callback: (List<String>) -> Unit) {
        pending = callback
        // Posted to the UI thread so request may be called from any thread.
        activity.runOnUiThread { activity.requestPermissions(permissions.orEmpty(), REQUEST_CODE) }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val callback = pending ?: return
        // Cleared before the call, so a callback that requests again keeps its new callback.
        pending = null
        // A name without a grant code counts as denied; empty arrays give an empty list.
        callback(permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED })
    }
}
