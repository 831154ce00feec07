/*
 * Finds the lock status for an activity, preferring a still-fresh local cache and otherwise
 * fetching it online, where the fetched info may name permissions that must be granted first.
 * detect starts the work on an IO coroutine and posts a fallback on the main looper that delivers
 * defaultLockStatus after the timeout. The cache path, the online path and the fallback all go
 * through callbackOnUIThread, which cancels the pending fallback and hands the info to a wrapper
 * that passes only the first result to the caller. Online answers flow through the listener field,
 * which detectInBackground sets before getLockInfoOnline runs.
 */
package com.meta.base.lock

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.meta.base.bean.LockInfo
import com.meta.base.utils.L
import com.meta.base.utils.LockConfig
import com.meta.base.utils.PermissionHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LockStatusDetector(activity: Activity) : AbsLockStatusDetector(activity) {

    companion object {
        private const val TAG = "lockSet"
        /**
         * Milliseconds detect waits before the fallback delivers defaultLockStatus, whether or not
         * the lookup has finished.
         */
        private const val ONLINE_LOCK_TIME_OUT = 3000L
    }

    private class LockStateDetectCallbackWrapper(val callback: ILockStateDetectCallback) {

        private val isNotifyStatus: AtomicBoolean = AtomicBoolean(false);

        private val gson = Gson()

        fun toJson(any: Any): String {
            return gson.toJson(any)
        }

        fun onLockStatusDetected(lockInfo:LockInfo) {
            // compareAndSet lets exactly one of the competing sources (cache, online listener,
            // timeout) through, and later calls are dropped.
            if (isNotifyStatus.compareAndSet(false, true)) {
                callback.onLockStatusDetected(lockInfo.isLock())
            }
        }

    }


    /**
     * Pending timeout task, kept so that the first result can remove it from uiHandler; it is set
     * to null once removed.
     */
    private var callbackBuiltInLockInfoAction: Runnable? = null
    private val uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Set by detectInBackground before the online lookup; getLockInfoOnline reports each outcome,
     * including the retry after a permission grant, through it.
     */
    private var listener: ((LockInfo?) -> Unit)? = null

    private fun vestLockKey(): String {
        return LockConfig.getLockKey()
    }

    override fun detect(callback: ILockStateDetectCallback) {
        L.d(TAG, "detect 开始请求锁区配置")
        val callbackWrapper = LockStateDetectCallbackWrapper(callback)
        GlobalScope.launch(Dispatchers.IO) {
            detectInBackground(callbackWrapper)
        }
        this.callbackBuiltInLockInfoAction = Runnable {
            val defaultLockStatus = defaultLockStatus
            callbackOnUIThread(callbackWrapper, defaultLockStatus)
            L.d(
                TAG, "detect 服务器响应超时, 获取默认的锁区配置 " + defaultLockStatus
            )
        }
        uiHandler.postDelayed(this.callbackBuiltInLockInfoAction!!, ONLINE_LOCK_TIME_OUT)
    }


    private fun callbackOnUIThread(callback: LockStateDetectCallbackWrapper, lockInfo:LockInfo) {
        GlobalScope.launch(Dispatchers.Main) {
            // This runs on the main thread, as the timeout runnable does, so this check and
            // removal never overlap a running fallback.
            if (null != callbackBuiltInLockInfoAction) {
                uiHandler.removeCallbacks(callbackBuiltInLockInfoAction!!)
                callbackBuiltInLockInfoAction = null
            }
            callback.onLockStatusDetected(lockInfo)
        }
    }


    private fun detectInBackground(callback: LockStateDetectCallbackWrapper) {
        // 优先从本地缓存提取
        val local = getLockStatusLocal(vestLockKey())
        L.d(TAG, "detectInBackground 获取本地的锁区配置 $local")
        // A cdTime of -1 skips the cache. For example, updateTime 1000 and cdTime 5000 with now at
        // 5500 give a deltaTime of 4500, so the cache is still valid; with now at 7000 the delta
        // is 6000, so it falls through to the online lookup.
        if (null != local && local.cdTime != -1L) {
            val now = System.currentTimeMillis()
            val deltaTime = now - local.updateTime
            val cdTime = local.cdTime
            if (deltaTime <= cdTime) {
                L.d(TAG, "还在时效内, 使用本地缓存的锁区配置")
                callbackOnUIThread(callback, local)
                return
            } else {
                L.d(TAG, "本地缓存的锁区配置失效")
            }
        }
        // A null result becomes defaultLockStatus, and whatever is delivered is written to the
        // cache first, even the default.
        this.listener = { lockInfo ->
            val realLockInfo = lockInfo ?: defaultLockStatus
            // 更新本地缓存
            updateLocalLockStatus(vestLockKey(), realLockInfo)
            callbackOnUIThread(callback, realLockInfo)
        }
        getLockInfoOnline()
    }


    private fun getLockInfoOnline() {
        val location = getLocation()
        val onlineLockInfoParseResult = getLockStatusOnline(vestLockKey(), location)
        L.d(
            TAG, "getLockInfoOnline 获取线上的锁区配置 $onlineLockInfoParseResult"
        )
        if (onlineLockInfoParseResult.isSuccess) {
            val permissions =
                onlineLockInfoParseResult.lockInfo?.getPermissions()?.toTypedArray()
            // Delivery waits until the permissions named in the fetched info are granted.
            if (PermissionHelper.checkPermission(activity, permissions)) {
                listener?.let { it(onlineLockInfoParseResult.lockInfo) }
            } else {
                // Once all permissions are granted, the location is refreshed and the request is
                // retried off the main thread, where the answer arrives. If any permission is
                // denied, the info already fetched is used.
                PermissionHelper.request(activity, permissions) { denies ->
                    if (denies.isEmpty()) {
                        GlobalScope.launch(Dispatchers.IO) {
                            // join makes the retry read the refreshed location, and the retry
                            // repeats this whole permission check.
                            updateLocation().join()
                            getLockInfoOnline()
                        }
                    } else {
                        listener?.let { it(onlineLockInfoParseResult.lockInfo) }
                    }
                }
            }
        } else {
            // A failed lookup reports the default, which the listener also writes to the cache.
            listener?.let { it(defaultLockStatus) }
        }
    }

}
