/*
 * Drives SystemInstallProxy under Robolectric: the Builder names a package, an apk path and
 * whether to launch after install, and each status that start reports lands in statuses in order.
 * Installing into the shadow package manager plays the part of the system installer finishing.
 */
package com.meta.base

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import com.meta.base.download.SystemInstallProxy
import com.meta.base.download.SystemInstallProxy.STATUS_INSTALL_ALREADY
import com.meta.base.download.SystemInstallProxy.STATUS_INSTALL_FAILED
import com.meta.base.download.SystemInstallProxy.STATUS_INSTALL_NOT
import com.meta.base.download.SystemInstallProxy.STATUS_INSTALL_SUCCESS
import com.meta.base.download.SystemInstallProxy.STATUS_LAUNCHER_FAILED
import com.meta.base.download.SystemInstallProxy.STATUS_LAUNCHER_SUCCESS
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private lateinit var activity: Activity
    /**
     * Collects the callbacks of every start call in a test, which is why the later test clears it
     * before its last check.
     */
    private val statuses = mutableListOf<Int>()

    @Before
    fun init() {
        activity = hostActivity()
    }

    private fun start(pkg: String, path: String = "/sdcard/game.apk", launch: Boolean = false) =
        SystemInstallProxy.Builder(activity).installPkg(pkg).apkAbsPath(path).launchWhenInstalled(launch)
            .start { statuses += it }

    private fun install(pkg: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    @Test
    fun missingPackageOpensInstallerOnProviderUriThenReportsResult() {
        // A real file lets the test read the apk back through the provider URI handed to the
        // installer.
        val apk = File(activity.filesDir, "game.apk").apply { writeText("apk bytes") }
        start("com.example.game", apk.absolutePath)
        assertEquals(listOf(STATUS_INSTALL_NOT), statuses)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.action)
        val uri = started.intent.data!!
        assertEquals("com.meta.base.bb.fileprovider", uri.authority)
        assertEquals("apk bytes", activity.contentResolver.openInputStream(uri)!!.reader().readText())

        // A result that arrives before the package is installed reports failure, and the same
        // request code after install reports success.
        SystemInstallProxy.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null)
        install("com.example.game")
        SystemInstallProxy.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null)
        assertEquals(listOf(STATUS_INSTALL_NOT, STATUS_INSTALL_FAILED, STATUS_INSTALL_SUCCESS), statuses)
    }

    @Test
    fun installedPackageLaunchesTheFixedTargetOnlyWhenAskedAndResolvable() {
        install("com.example.game")
        start("com.example.game", launch = false)
        start("com.example.game", launch = true)
        // Launch false still ends in launcher failed, and launch true also fails while the fixed
        // target below does not resolve.
        assertEquals(listOf(STATUS_INSTALL_ALREADY, STATUS_LAUNCHER_FAILED, STATUS_INSTALL_ALREADY, STATUS_LAUNCHER_FAILED), statuses)

        // The launch goes to this fixed component, not to the installed package, and succeeds once
        // the package manager resolves it.
        val target = ComponentName("com.meta.box", "com.meta.box.SplashActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(target)
        statuses.clear()
        start("com.example.game", launch = true)
        assertEquals(listOf(STATUS_INSTALL_ALREADY, STATUS_LAUNCHER_SUCCESS), statuses)
        assertEquals(target, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun emptyFieldsFailAndTheAppItselfIsRefused() {
        // An empty package or an empty path fails at once, and the app's own package gets only
        // launcher failed.
        start("")
        start("com.example.game", path = "")
        start(activity.packageName)
        assertEquals(listOf(STATUS_INSTALL_FAILED, STATUS_INSTALL_FAILED, STATUS_LAUNCHER_FAILED), statuses)
    }
}
