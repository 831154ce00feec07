/*
 * Checks that each AnalyticUtil.pushAnalytics call posts one app_time event to the loopback log
 * server named by a system property. Each event carries the app key header, the DeviceUtil ids and
 * the app's package name, and a null page name leaves pagename out of the event.
 */
package com.meta.base

import com.google.gson.JsonParser
import com.meta.base.stubs.StubServer
import com.meta.base.utils.AnalyticUtil
import com.meta.base.utils.DeviceUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val stub = StubServer(0)

    @After
    fun stop() = stub.stop()

    @Test
    fun pushPostsOneEventWithCommonParamsAndLeavesNullsOut() {
        System.setProperty("com.meta.base.logUrl", stub.url())
        hostActivity()
        AnalyticUtil.pushAnalytics(120L, "home")
        AnalyticUtil.pushAnalytics(5L, null)
        // The posts finish asynchronously, so the main looper runs until the server has kept both.
        awaitMain { stub.logs.size == 2 }

        val logs = stub.logs.map { JsonParser.parseString(it.json()).asJsonObject.getAsJsonArray("log") }
        assertEquals(listOf("YOUR_APP_KEY", "YOUR_APP_KEY"), stub.logs.map { it.appKey() })
        // Sorting by playTime, 120 before 5, pairs each event with its call whatever order the
        // posts arrived in.
        val (home, none) = logs.map { it.single().asJsonObject }.sortedByDescending { it["playTime"].asLong }
        assertEquals("app_time", home["kind"].asString)
        assertEquals(120L, home["playTime"].asLong)
        assertEquals("home", home["pagename"].asString)
        assertEquals("com.meta.base", home["selfPackageName"].asString)
        assertEquals(36, home["kind_event_id"].asString.length)
        assertTrue(home["timestamp"].asLong > 0)
        assertEquals(DeviceUtil.getInstallationId(), home["installationId"].asString)
        assertEquals(DeviceUtil.getOnlyYou(), home["onlyId"].asString)
        assertFalse(none.has("pagename"))
    }
}
