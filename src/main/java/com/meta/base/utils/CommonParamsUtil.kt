package com.meta.base.utils

/**
 * The params that every request to the lock and analytics servers carries.
 */
object CommonParamsUtil {

    /**
     * A null Android ID is sent as an empty string, so every key is always present.
     */
    fun getCommonParams(): Map<String, String> = mapOf(
        "onlyId" to DeviceUtil.getOnlyYou(),
        "androidId" to (DeviceUtil.getAndroidId() ?: ""),
        "installationId" to DeviceUtil.getInstallationId(),
        "packageName" to LibApp.getContext().packageName,
        "channelId" to SpUtil.getString(SpUtil.APP_CHANNEL_ID, "")
    )

    /**
     * Puts the value under the key unless it is null.
     */
    fun putCommonParamsCheckNull(params: MutableMap<String, Any>, key: String, value: Any?) {
        if (value != null) params[key] = value
    }
}
