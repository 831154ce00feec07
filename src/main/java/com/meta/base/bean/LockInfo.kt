package com.meta.base.bean

/**
 * The lock answer for one key. cdTime is how long, in milliseconds from updateTime, the answer may
 * be reused; -1 means never.
 */
data class LockInfo(
    val key: String?,
    @JvmField val isLock: Boolean,
    val params: Map<String, String>?,
    val cdTime: Long,
    val updateTime: Long,
    @JvmField val permissions: List<String>?,
    val dataSource: Source?
) {
    fun isLock(): Boolean = isLock

    fun getPermissions(): List<String>? = permissions
}
