/*
 * Runs the region-lock detector from LockInit against the loopback lock server. Counting its
 * requests shows when the answer saved through LockConfig is reused and when the server is asked
 * again. The server's keys table sets each answer, and hostActivity clears the preferences, which
 * drops the saved answer.
 */
package com.meta.base

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.meta.base.lock.ILockStateDetectCallback
import com.meta.base.lock.LockInit
import com.meta.base.stubs.StubServer
import com.meta.base.utils.LockConfig
import com.meta.base.utils.PermissionHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val stub = StubServer(0)
    private lateinit var activity: Activity

    @Before
    fun init() {
        System.setProperty("com.meta.base.lockUrl", stub.url())
        activity = hostActivity()
    }

    @After
    fun stop() = stub.stop()

    /**
     * An entry is isHit|cd seconds|permissions|params under the package name, which is the lock
     * key. For example, "0|600||" is not hit, which detect reports as locked, and it may be reused
     * for 600 s.
     */
    private fun answer(table: String) = stub.keys.setProperty("com.meta.base", table)

    /** Runs detect on a new detector, as an app does; the list gets its answers. */
    private fun startDetect(): List<Boolean> {
        val answers = mutableListOf<Boolean>()
        LockInit.getILockStateDetector(activity).detect(object : ILockStateDetectCallback {
            override fun onLockStatusDetected(isLocked: Boolean) {
                answers += isLocked
            }
        })
        return answers
    }

    private fun detect(): Boolean {
        val answers = startDetect()
        awaitMain { answers.isNotEmpty() }
        return answers.single()
    }

    @Test
    fun serverAnswerIsSavedAndReusedWithinItsCd() {
        answer("0|600||")
        assertTrue(detect())
        assertTrue(LockConfig.getVestLockData().contains("\"isLock\":true"))
        assertTrue(detect())
        // The second detect fell within the 600 s cd, so one request reached the server, with the
        // package name as its keys.
        assertEquals(1, stub.lockRequests.size)
        assertEquals("com.meta.base", stub.lockRequests[0]["keys"])

        activity = hostActivity()
        answer("1|600||")
        assertEquals(false, detect())
        assertEquals(2, stub.lockRequests.size)
    }

    @Test
    fun expiredOrNoCdAnswerAsksAgain() {
        answer("1|-1||")
        detect()
        detect()
        assertEquals(2, stub.lockRequests.size)

        // A -1 cd was never reused; a 1 s cd is reused once, and after 1.1 s the server is asked
        // again.
        answer("1|1||")
        assertEquals(false, detect())
        detect()
        assertEquals(3, stub.lockRequests.size)
        Thread.sleep(1100)
        detect()
        assertEquals(4, stub.lockRequests.size)
    }

    @Test
    fun failedOrRefusedServerGivesTheDefaultLockForADay() {
        answer("1|600||")
        // Any return_code but 200 gives the default answer: locked, saved with a cd of 86400000
        // ms, one day.
        stub.returnCode = 500
        assertTrue(detect())
        assertTrue(LockConfig.getVestLockData().contains("\"cdTime\":86400000"))

        activity = hostActivity()
        // A failed connection, not only a refusal, must also give the locked default.
        System.setProperty("com.meta.base.lockUrl", "http://127.0.0.1:1/")
        assertTrue(detect())
    }

    private fun detectAskingForLocation(grant: Int): Boolean {
        answer("1|600|${Manifest.permission.ACCESS_FINE_LOCATION}|")
        val answers = startDetect()
        // PermissionHelper asks on the UI thread after the server's first answer, so the looper
        // runs until the request shows.
        awaitMain { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        // The result is forwarded by hand, as the host Activity must do, so that the pending
        // callback runs.
        PermissionHelper.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(grant))
        awaitMain { answers.isNotEmpty() }
        return answers.single()
    }

    @Test
    fun grantedPermissionsRefreshLocationAndAskAgain() {
        val locationManager = activity.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.5; longitude = 121.25 })

        assertEquals(false, detectAskingForLocation(PackageManager.PERMISSION_GRANTED))
        // Granting leads to a second request that carries the location read from the GPS provider,
        // and that request's hit answer is the one reported.
        assertEquals(2, stub.lockRequests.size)
        assertEquals(null, stub.lockRequests[0]["latitude"])
        assertEquals("31.5", stub.lockRequests[1]["latitude"])
        assertEquals("121.25", stub.lockRequests[1]["longitude"])
    }

    @Test
    fun deniedPermissionsUseTheAnswerInHand() {
        assertEquals(false, detectAskingForLocation(PackageManager.PERMISSION_DENIED))
        // When denied, no second request is sent, and the first answer, a hit and so unlocked, is
        // reported.
        assertEquals(1, stub.lockRequests.size)
    }
}
