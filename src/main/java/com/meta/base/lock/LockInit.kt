/*
 * Builds a new LockStatusDetector for the given activity on each call and returns it typed as
 * ILockStateDetector.
 */
package com.meta.base.lock

import android.app.Activity
import com.meta.base.utils.L

object LockInit {

    fun getILockStateDetector(activity: Activity): ILockStateDetector {
        L.d("lockSet","getILockStateDetector 返回 AbsLockStatusDetector对象")
        return LockStatusDetector(activity)
    }
}
