package com.meta.base.bean

/**
 * Where a LockInfo came from: the saved cache (or the built-in default), or the lock server.
 */
enum class Source {
    /**
     * The value alone cannot tell a saved answer from the built-in default.
     */
    LocalDB,
    Online
}
