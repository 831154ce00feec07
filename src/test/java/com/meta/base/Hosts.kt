package com.meta.base

import android.app.Activity
import android.os.Looper
import com.meta.base.utils.LibApp
import com.meta.base.utils.SpUtil
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Inits the library as an app does, with preferences left by earlier tests cleared. */
fun hostActivity(): Activity {
    val app = RuntimeEnvironment.getApplication()
    LibApp.init(app)
    SpUtil.init(app)
    // commit, not apply, so the clear is written before the test goes on.
    SpUtil.get().edit().clear().commit()
    return Robolectric.buildActivity(Activity::class.java).setup().get()
}

/** Runs the main looper until the condition holds, for at most 10 s. */
fun awaitMain(condition: () -> Boolean) {
    // 1000 tries of 10 ms make the 10 s limit; idle runs posted main-thread work.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
