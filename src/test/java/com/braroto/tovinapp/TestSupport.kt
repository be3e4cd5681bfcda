package com.braroto.tovinapp

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [done] holds: network replies arrive from OkHttp's threads. */
fun waitFor(timeoutMillis: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}
