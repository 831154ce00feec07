package com.meta.base.bean

/**
 * The lock server's reply: one result per key asked for, in the same order, and the permissions
 * the app is asked to hold.
 */
data class LockListBean(
    val return_code: Int,
    val return_msg: String?,
    val data: Data
) {
    data class Data(
        val results: List<Result>,
        val permissions: List<String>?
    )

    /**
     * isHit is an int flag, and each cd is in seconds, unlike LockInfo.cdTime in milliseconds.
     */
    data class Result(
        val key: String?,
        val isHit: Int,
        val params: Map<String, String>?,
        val cds: List<Cd>?
    )

    /** A cd in seconds for one event; -1 means no reuse. */
    data class Cd(
        val event: String?,
        val cd: Long
    )
}
