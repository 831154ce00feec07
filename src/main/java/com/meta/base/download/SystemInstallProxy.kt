/*
 * Installs a local APK through the system installer from an Activity and reports progress as
 * integer status codes to one optional callback. Builder collects the package name, APK path and
 * launch flag, and start passes them to installApk. installApk rejects the caller's own package
 * and empty input, stops early when the package is already installed, and otherwise opens the
 * installer with startActivityForResult. The package and callback are kept in object-wide state so
 * that onActivityResult, which the host Activity must forward, can report the outcome; each later
 * start replaces them.
 */
package com.meta.base.download

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import com.meta.base.utils.L
import com.meta.base.utils.SystemInstallUtil
import java.io.File

object SystemInstallProxy {
    /**
     * Status codes passed to the callback. One call can report several in order; for example, an
     * installed package with launching off yields 0 then 5.
     */
    const val STATUS_INSTALL_ALREADY = 0
    const val STATUS_INSTALL_NOT = 1
    const val STATUS_INSTALL_SUCCESS = 2
    const val STATUS_INSTALL_FAILED = 3
    const val STATUS_LAUNCHER_SUCCESS = 4
    const val STATUS_LAUNCHER_FAILED = 5

    /**
     * Set by installApk and read by onActivityResult to check whether the install took effect; it
     * holds only the most recent request.
     */
    private var installPkg = ""
    private val TAG = "233install"
    private const val INSTALL_REQUEST_CODE = 1334
    private var launchCall: ((Int) -> Unit)?=null

    private fun installApk(
        context: Activity,
        installPkg: String,
        apkAbsPath: String,
        launchWhenInstalled: Boolean = false,
        launchCall: ((Int) -> Unit)? = null,
    ) {
        // Checked before the state is stored, so a self-install leaves the previous package and
        // callback in place and reports only 5.
        if (checkSelf(context, installPkg)) {
            launchCall?.invoke(STATUS_LAUNCHER_FAILED)
            return
        }
        this.installPkg = installPkg
        this.launchCall = launchCall

        if (installPkg.isEmpty() || apkAbsPath.isEmpty()) {
            launchCall?.invoke(STATUS_INSTALL_FAILED)
            return
        }
        //已经安装
        if (SystemInstallUtil.isInstalled(context, installPkg)) {
            launchCall?.invoke(STATUS_INSTALL_ALREADY)
            if (launchWhenInstalled) {
                launcherApp(context, launchCall)
            } else {
                launchCall?.invoke(STATUS_LAUNCHER_FAILED)
            }
            return
        }
        // Reported before the installer opens; the final 2 or 3 arrives later through
        // onActivityResult, or at once from the catch in callInstall.
        launchCall?.invoke(STATUS_INSTALL_NOT)
        callInstall(context, File(apkAbsPath))
    }


    private fun checkSelf(activity: Activity, installPkg: String): Boolean {
        if (activity.packageName == installPkg) {
            Toast.makeText(activity, "无法拉起当前App", Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }


    /**
     * Tries the fixed component or that package's launch intent first. It falls back to a VIEW
     * intent on the getUri scheme only when some activity resolves it. Reports 4 if either one
     * started, else 5.
     */
    private fun launcherApp(context: Context, launchCall: ((Int) -> Unit)?=null) {
        val success = if (launchForPkgName(context)) {
            true
        } else {
            if (checkUrlScheme(context)) {
                val uri = getUri()
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                true
            } else {
                false
            }
        }
        launchCall?.invoke(if (success) STATUS_LAUNCHER_SUCCESS else STATUS_LAUNCHER_FAILED)
    }

    private fun launchForPkgName(context: Context): Boolean {
        val intent = getIntent(context)
        if (intent != null) {
            context.startActivity(intent)
            return true
        }
        return false
    }

    private fun getIntent(context: Context): Intent? {
        return runCatching {
            val comp = ComponentName("com.meta.box", "com.meta.box.SplashActivity")
            val intent = Intent().apply {
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                component = comp
            }
            // If the explicit activity does not resolve, it uses the package's default launch
            // intent, which may be null; any exception also yields null.
            if (intent.resolveActivityInfo(context.packageManager, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                context.packageManager.getLaunchIntentForPackage("com.meta.box")
                    ?.apply {
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
            } else {
                intent
            }
        }.getOrNull()

    }

    private fun getUri(): Uri =
        Uri.parse("metaapp://233xyx")

     private fun checkUrlScheme(context: Context):Boolean=
         runCatching {
            val uri = getUri()
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
        }.getOrDefault(false)


    private fun callInstall(activity: Activity, apk: File) {
        try {
            L.d(TAG, "安装APK ${apk.absolutePath}" + "  " + activity.packageName)
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            // From API 24 (N), file URIs cannot be shared with other apps, so a content URI is
            // built from a FileProvider under the packageName plus ".bb.fileprovider" authority.
            // The read-permission flag lets the installer open it.
            val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val authority = activity.packageName + ".bb.fileprovider"  // 需要配置好清单文件
                FileProvider.getUriForFile(activity, authority, apk)
            } else {
                Uri.fromFile(apk)
            }
            intent.setDataAndType(
                uri, "application/vnd.android.package-archive"
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivityForResult(intent, INSTALL_REQUEST_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
            L.d(TAG, "安装APK异常：${e}")
            // Uses the stored callback, so the failure reaches the caller of the current start.
            launchCall?.invoke(STATUS_INSTALL_FAILED)
        }
    }


    /**
     * The host Activity must call this with its result. Success is judged by whether installPkg is
     * now installed, not by resultCode, and any other request code also reports 3.
     */
    fun onActivityResult(
        context: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        L.d(TAG,"bb_install onActivityResult ${requestCode}")
        if (requestCode == INSTALL_REQUEST_CODE) {
            if (SystemInstallUtil.isInstalled(context, installPkg)) {
                L.d(TAG,"bb install  onActivityResult 外部安装完成")
                launchCall?.invoke(STATUS_INSTALL_SUCCESS)
            } else {
                L.d(TAG,"bb install  onActivityResult 外部安装失败")
                launchCall?.invoke(STATUS_INSTALL_FAILED)
            }
        } else {
            launchCall?.invoke(STATUS_INSTALL_FAILED)
        }
    }


    class Builder(var context: Activity) {
        private var installPkg: String = ""
        private var apkAbsPath = ""
        private var launchWhenInstalled = false

        fun installPkg(pkg: String) = apply {
            installPkg = pkg
        }

        fun apkAbsPath(path: String) = apply {
            apkAbsPath = path
        }

        fun launchWhenInstalled(flag: Boolean) = apply {
            launchWhenInstalled = flag
        }


        /**
         * Each call overwrites the shared package and callback state, even when it ends early on
         * empty input.
         */
        fun start(call: ((Int) -> Unit)? = null) {
            installApk(context, installPkg, apkAbsPath, launchWhenInstalled, call)
        }
    }
}
