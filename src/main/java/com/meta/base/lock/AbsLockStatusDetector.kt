/*
 * Keeps a key-to-LockInfo cache of lock-region settings and fetches fresh settings from a remote
 * lock-config endpoint. The cache is restored from LockConfig storage when the object is built and
 * is written back as JSON after each local update. Subclasses supply detect and combine the
 * protected pieces: the cache lookup, the locked-by-default fallback and the online query, which
 * returns one result per requested key. Location is handled separately: updateLocation saves
 * coordinates in the background, and getLocation reads them back as request parameters.
 */
package com.meta.base.lock

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meta.base.bean.LockInfo
import com.meta.base.bean.OnlineLockInfoParseResult
import com.meta.base.bean.Source
import com.meta.base.net.ApiService
import com.meta.base.net.ServiceGenerator
import com.meta.base.utils.CommonParamsUtil
import com.meta.base.utils.L
import com.meta.base.utils.LibApp
import com.meta.base.utils.LocationUtil
import com.meta.base.utils.LockConfig
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

abstract class AbsLockStatusDetector(val activity: Activity) : ILockStateDetector {

    private val gson = Gson()
    /**
     * Keyed by lock key; entries restored from storage are all marked Source.LocalDB.
     */
    private val mLockInfoCache = mutableMapOf<String, LockInfo>()

    init {
        L.d(TAG,"取出保存在SP中的配置信息,赋值给cache")
        // Placed after the gson and cache fields because Kotlin runs initializers and init blocks
        // in declaration order, so both already exist here.
        deserialize()
    }

    private fun serialize() {
        runCatching {
            // The whole map is rewritten on each save; a failure is only logged, and the in-memory
            // cache keeps the change.
            val json = gson.toJson(mLockInfoCache)
            LockConfig.saveVestLockData(json)
        }.onFailure {
            Log.w(TAG, "SP锁区信息保存失败:$it")
        }
    }

    private fun deserialize() {
        runCatching {
            val json = LockConfig.getVestLockData()

            // The TypeToken keeps the generic value type, so Gson builds LockInfo values instead
            // of plain maps.
            val type = object : TypeToken<HashMap<String, LockInfo>>() {}.type
            // Missing or empty stored data gives null, which the safe call below skips.
            val maps = gson.fromJson<Map<String, LockInfo>>(json, type)
            // Each entry is copied so that dataSource becomes LocalDB whatever value was saved.
            maps?.forEach { (key, value) ->
                mLockInfoCache[key] = LockInfo(
                    key = value.key,
                    isLock = value.isLock,
                    params = value.params,
                    cdTime = value.cdTime,
                    updateTime = value.updateTime,
                    permissions = value.permissions,
                    dataSource = Source.LocalDB
                )
            }
        }.onFailure {
            Log.w(TAG, "SP锁区信息读取失败 $it")
        }
    }

    //region 本地
    // 获取默认锁区配置信息
    protected open val defaultLockStatus: LockInfo get() {
        // The default is locked, with no params or permissions, and a cd of one day in milliseconds
        // (86400000), the unit LockStatusDetector compares it in.
        val defaultLockInfo = LockInfo(
            LockConfig.getLockKey(),
            true,
            null,
            TimeUnit.DAYS.toMillis(1),
            System.currentTimeMillis(),
            null,
            Source.LocalDB
        )
        L.d(TAG,"获取默认的锁区配置 $defaultLockInfo")
        return defaultLockInfo
    }

    //从本地缓存获取锁区配置信息
    protected open fun getLockStatusLocal(key: String): LockInfo? {
        synchronized(mLockInfoCache) {
            return mLockInfoCache[key]
        }
    }

    //更新本地缓存的锁区配置信息
    protected open fun updateLocalLockStatus(key: String, lockInfo: LockInfo?) {
        L.d(TAG,"更新本地缓存的锁区配置")
        // Passing null removes the entry instead of storing an empty one.
        if (lockInfo == null) {
            mLockInfoCache.remove(key)
        } else {
            mLockInfoCache[key] = lockInfo
        }
        serialize()
    }
    //endregion

    //region 线上
    protected open fun getLockStatusOnline(
        key: String,
        location:Map<String,String> = emptyMap()
    ): OnlineLockInfoParseResult {
        // Element 0 is always present here, because both the success and the failure paths return
        // one element per requested key.
        return getLockStatusOnline(arrayListOf(key),location)[0]
    }

    protected open fun getLockStatusOnline(
        keys: List<String>,
        location:Map<String,String>
    ): Array<OnlineLockInfoParseResult> {
        try {
            // Results are stored by index so that output order follows the order of keys.
            val arrayBlank =
                arrayOfNulls<OnlineLockInfoParseResult>(keys.size) // 占位数组,表示一个待获取的结果

            val params = mutableMapOf<String, Any>()
            // For example, keys ["a","b"] are sent as "a,b".
            params["keys"] = keys.joinToString(",") // 逗号分开
            params.putAll(location)
            // Common params are added last, so they overwrite location entries with the same name.
            params.putAll(CommonParamsUtil.getCommonParams())
            L.d(TAG,"获取锁区配置 传入的参数：$params $location")
            val response = ServiceGenerator.createService(ApiService::class.java, System.getProperty("com.meta.base.lockUrl", "https://api.example/"))
                .getLockConfig(params)
                .execute()

            // Every failure below is thrown so that the catch turns it into per-key failure
            // results.
            if (!response.isSuccessful) throw NullPointerException(response.message())
            val lockBean = response.body() ?: throw NullPointerException("无法解析服务器响应内容")
            if (lockBean.return_code != 200) {
                L.d(TAG,"不正确的服务器响应代码: ${lockBean.return_code} ${lockBean.return_msg}")
                throw NullPointerException("不正确的服务器响应代码: ${lockBean.return_code} ${lockBean.return_msg}")
            }
            // Results are matched to keys only by position, so a count mismatch is treated as a
            // failure.
            if (lockBean.data.results.size != keys.size) {
                L.d(TAG,"服务器返回的Key结果数量和请求的Key数量不匹配")
                throw NullPointerException("服务器返回的Key结果数量和请求的Key数量不匹配")
            }

            L.d(TAG,"接口返回的线上锁区配置 ${lockBean.data}")
            lockBean.data.results.let {
                it.forEachIndexed { index, orig ->
                    var cdValue = -1L

                    // Only the first "appStart" cd counts; it is converted from seconds to
                    // milliseconds, for example 30 becomes 30000, while -1 or a missing entry
                    // leaves -1.
                    orig.cds?.filter { f -> f.event == "appStart" }?.getOrNull(0)?.let { d ->
                        if (d.cd != -1L) {
                            cdValue = d.cd * 1000
                        }
                    }

                    // isHit 0 means locked; any other value gives isLock false.
                    arrayBlank[index] = OnlineLockInfoParseResult(
                        true, "ok", LockInfo(
                            orig.key,
                            orig.isHit == 0,
                            orig.params,
                            cdValue,
                            System.currentTimeMillis(),
                            lockBean.data.permissions,
                            Source.Online
                        )
                    )
                }
            }

            // Once the count check passes, every slot is filled, so filterNotNull keeps keys.size
            // entries.
            return arrayBlank.filterNotNull().toTypedArray()
        } catch (e: Exception) {
            // 给出一个失败占位
            return Array(keys.size) { OnlineLockInfoParseResult(false, e.message ?: "Unknown", null) }
        }
    }
    //endregion

    //定位相关
    fun updateLocation() =
        GlobalScope.launch{ // 获取定位信息 异步方法
            // Coordinates are stored only when both latitude and longitude are non-blank;
            // otherwise the values already saved stay unchanged.
            LocationUtil.getLocations(LibApp.getContext()).let {
                if(it.isEmpty())return@let
                val lat = it["latitude"]
                val lon = it["longitude"]
                if(lat.isNullOrBlank()||lon.isNullOrBlank())return@let
                saveLocation(lat,lon)
            }
        }

    private fun saveLocation(lat:String,lon:String){
        LockConfig.saveLocationLat(lat)
        LockConfig.saveLocationLon(lon)
    }

    fun getLocation(): Map<String, String> { // 获取缓存的 location 信息
        val location = mutableMapOf<String,String>()
        val latitude = LockConfig.getLocationLat()
        val longitude = LockConfig.getLocationLon()
        // Returns an empty map unless both coordinates are stored, which matches the emptyMap
        // default of getLockStatusOnline.
        if(!latitude.isNullOrBlank()&&!longitude.isNullOrBlank()){
            location["latitude"]=latitude
            location["longitude"]=longitude
        }
        return location
    }

    companion object {
        private const val TAG = "lockSet"
    }
}
