/*
 * Tests small helpers: RiskConvertor's score bands, the order in which StateMachine calls its
 * states through a Handler, the layout of the LevelSettings table, and the app's bulk edit of
 * Preferences. Each test first touches AccountServer.shared so the shared server object exists
 * before the application is created lazily.
 */
package com.braroto.tovinapp

import android.os.Handler
import android.os.Looper
import com.braroto.tovinapp.model.LevelSettings
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.model.RiskConvertor
import com.braroto.tovinapp.stubs.AccountServer
import com.braroto.tovinapp.util.StateMachine
import com.chibatching.kotpref.KotprefModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.lang.reflect.InvocationTargetException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HelpersTest {

    @Before
    fun setUp() {
        AccountServer.shared
    }

    @Test
    fun riskScoresChangeAtTheBandEdges() {
        // Keys sit on both sides of each band edge, so a shifted edge is caught: 99 gives 2 but
        // 100 gives 0, and 749 gives 0 but 750 gives 1. A negative input of -1 gives 5.
        val light = mapOf(-1 to 5, 0 to 2, 99 to 2, 100 to 0, 749 to 0, 750 to 1, 999 to 1, 1000 to 2,
            1999 to 2, 2000 to 3, 2999 to 3, 3000 to 4, 3999 to 4, 4000 to 5)
        // Mapping the same keys through the converter turns the whole table into one comparison,
        // and the failure message shows every wrong entry.
        assertEquals(light, light.mapValues { RiskConvertor.lightRisk(it.key) })
        val warning = mapOf(0 to 0, 4 to 0, 5 to 1, 9 to 1, 10 to 2, 19 to 2, 20 to 3, 29 to 3,
            30 to 4, 39 to 4, 40 to 5)
        assertEquals(warning, warning.mapValues { RiskConvertor.warningRisk(it.key) })
    }

    /**
     * Logs each callback as its state name followed by the callback, so a single list captures the
     * order across all states.
     */
    private class Recorder(val name: String, val log: MutableList<String>) : StateMachine.State<String>() {
        override fun didEnter() { log += "$name enter" }
        override fun willExit() { log += "$name exit" }
        override fun willReset() { log += "$name reset" }
        override fun process(event: String) { log += "$name $event" }
    }

    @Test
    fun stateMachineCallsStatesInOrderOnItsHandler() {
        val looper = shadowOf(Looper.getMainLooper())
        val log = mutableListOf<String>()
        val (a, b, c) = listOf("A", "B", "C").map { Recorder(it, log) }
        val machine = StateMachine<String>(Handler(Looper.getMainLooper()))
        machine.states = arrayOf(a, b, c)
        machine.start()
        machine.post("e1")
        // Neither start nor post runs a callback synchronously; the log stays empty until the
        // looper idles.
        assertTrue(log.isEmpty())
        looper.idle()
        // The expected log shows the order here: A's exit comes before B handles e2, and B's
        // didEnter comes only after that event.
        machine.transferTo(b)
        machine.post("e2")
        looper.idle()
        // The log records only the move to C; the transfer to A requested right after it leaves no
        // entry.
        machine.next()
        machine.transferTo(a)
        machine.post("e3")
        looper.idle()
        // The delay is in seconds: at 2999 ms "late" has not run and C's enter is still the last
        // entry, and at 3000 ms it runs.
        machine.post("late", 3)
        // post returns a handle that cancel accepts; the cancelled event never appears, although
        // its one second passes.
        machine.cancel(machine.post("cancelled", 1))
        looper.idleFor(Duration.ofMillis(2999))
        assertEquals("C enter", log.last())
        looper.idleFor(Duration.ofMillis(1))
        // reset calls willReset on every state in array order, with no exit call, and the next
        // event goes to A without a new enter.
        machine.reset()
        machine.post("e4")
        looper.idle()
        assertEquals(listOf("A enter", "A e1", "A exit", "B e2", "B enter", "B exit", "C e3", "C enter",
            "C late", "A reset", "B reset", "C reset", "A e4"), log)
    }

    @Test
    fun levelsAreOrderedByGradeThenStage() {
        // Grade boundaries as first indices: 0 to 8 is grade 0, 9 to 23 is grade 1 and 24 to 33 is
        // grade 2. For example, index 10 gives grade 1 and stage 10 - 9 = 1.
        val starts = intArrayOf(0, 9, 24)
        assertEquals(34, LevelSettings.settings.size)
        LevelSettings.settings.forEachIndexed { index, level ->
            val grade = starts.indexOfLast { it <= index }
            assertEquals(grade, level.grade)
            assertEquals(index - starts[grade], level.stage)
        }
        val first = starts.map { LevelSettings.settings[it] }
        // The first level of each higher grade allows fewer worms and gives a larger award.
        assertTrue(first[0].wormLimit > first[1].wormLimit && first[1].wormLimit > first[2].wormLimit)
        assertTrue(first[0].award < first[1].award && first[1].award < first[2].award)
    }

    /** The app's own `bulk` (KotprefExtensions.kt): a Kotlin call resolves to Kotpref's inline one of the same name. */
    private fun bulk(block: Preferences.() -> Unit) {
        try {
            Class.forName("com.chibatching.kotpref.KotprefExtensionsKt")
                .getMethod("bulk", KotprefModel::class.java, Function1::class.java).invoke(null, Preferences, block)
        } catch (e: InvocationTargetException) {
            // The wrapper is unwrapped so that the test catches the block's own exception.
            throw e.targetException
        }
    }

    @Test
    fun bulkCommitsTogetherAndCancelsOnException() {
        // Creates the application, so Preferences has its storage before the edits.
        RuntimeEnvironment.getApplication()
        bulk {
            nickName = "小红"
            mobileNumber = "13900000000"
            // Inside the block, writes are not yet visible in SharedPreferences.
            assertEquals(null, preferences.getString("nickName", null))
        }
        assertEquals("小红", Preferences.preferences.getString("nickName", null))
        assertEquals("13900000000", Preferences.preferences.getString("mobileNumber", null))
        // An exception in the block commits nothing, so the earlier nickname stays.
        try {
            bulk {
                nickName = "小刚"
                throw IllegalStateException("stop")
            }
            fail()
        } catch (e: IllegalStateException) {
        }
        assertEquals("小红", Preferences.nickName)
        // Outside bulk, a plain assignment is written through at once.
        Preferences.password = "secret"
        assertEquals("secret", Preferences.preferences.getString("password", null))
    }
}
