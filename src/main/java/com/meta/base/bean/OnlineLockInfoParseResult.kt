package com.meta.base.bean

/**
 * One key's result of a lock server request: lockInfo is set only when isSuccess is true.
 */
data class OnlineLockInfoParseResult(
    val isSuccess: Boolean,
    val msg: String,
    val lockInfo: LockInfo?
)
