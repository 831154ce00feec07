/*
 * Starts a lock-state detection and reports its result through the callback.
 */
package com.meta.base.lock

interface ILockStateDetector {
    fun detect(callback: ILockStateDetectCallback)
}
