/*
 * Receives the result of a lock-state detection as a single locked flag.
 */
package com.meta.base.lock

interface ILockStateDetectCallback {
    fun onLockStatusDetected(isLocked: Boolean)
}
