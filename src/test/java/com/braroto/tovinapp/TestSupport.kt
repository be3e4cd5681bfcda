package com.braroto.tovinapp

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Idles the main looper until [done] holds: network replies arrive from OkHttp's threads, device
 * records from a background buffer. With a [step], each pass also moves the looper's clock by it.
 */
fun waitFor(timeoutMillis: Long = 10000, step: Duration? = null, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        if (step == null) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}
