/*
 * Checks DeviceUtil's id rules, DisplayUtil's dp and px rounding and SpUtil's typed preferences,
 * each after hostActivity has cleared the preferences. Android ids are set through Settings.System
 * in Robolectric's content resolver.
 */
package com.meta.base

import android.provider.Settings
import com.meta.base.utils.DeviceUtil
import com.meta.base.utils.DisplayUtil
import com.meta.base.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @Before
    fun init() {
        hostActivity()
    }

    @Test
    fun androidIdIsCachedUnlessItIsTheSharedDefault() {
        Settings.System.putString(resolver, Settings.System.ANDROID_ID, "9774d56d682e549c")
        assertEquals("9774d56d682e549c", DeviceUtil.getAndroidId())
        // This id is returned but not saved, so the next id is read fresh.
        assertEquals("", SpUtil.getString(SpUtil.ANDROID_ID, ""))

        Settings.System.putString(resolver, Settings.System.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", DeviceUtil.getOnlyYou())
        Settings.System.putString(resolver, Settings.System.ANDROID_ID, "d4e5f6")
        // a1b2c3 was saved when getOnlyYou read it, so the changed setting is ignored.
        assertEquals("a1b2c3", DeviceUtil.getAndroidId())
    }

    @Test
    fun withoutAndroidIdTheDerivedIdIsUsed() {
        Settings.System.putString(resolver, Settings.System.ANDROID_ID, null)
        // With no android id, getOnlyYou falls back to the 36-character id from getUniqueID.
        val unique = DeviceUtil.getUniqueID()
        assertEquals(36, unique.length)
        assertEquals(unique, DeviceUtil.getOnlyYou())
    }

    @Test
    fun installationIdIsMadeOnce() {
        val id = DeviceUtil.getInstallationId()
        assertEquals(id, SpUtil.getString(SpUtil.INSTALLATION, ""))
        assertEquals(id, DeviceUtil.getInstallationId())
        SpUtil.get().edit().clear().commit()
        // The installation id lives only in the preferences, so clearing them makes a new one.
        assertNotEquals(id, DeviceUtil.getInstallationId())
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dpAndPxRoundToNearest() {
        // hdpi is density 1.5: 10 dp is 15 px, 1 dp is 1.5 px rounded to 2, and 15 px goes back to
        // 10 dp.
        assertEquals(15, DisplayUtil.dip2px(10f))
        assertEquals(2, DisplayUtil.dip2px(1f))
        assertEquals(10, DisplayUtil.px2dip(15f))
    }

    @Test
    fun preferencesKeepEachTypeAndGiveDefaults() {
        SpUtil.saveString("s", "text")
        SpUtil.saveLong("l", 42L)
        SpUtil.saveBoolean("b", true)
        assertEquals("text", SpUtil.getString("s", ""))
        assertEquals(42L, SpUtil.getLong("l", 0L))
        assertEquals(true, SpUtil.getBoolean("b", false))
        assertEquals("none", SpUtil.getString("missing", "none"))
        assertEquals(7L, SpUtil.getLong("missing", 7L))
        assertEquals(false, SpUtil.getBoolean("missing", false))
    }
}
