/*
 * Starts the application and checks that creating it records the first-startup time and that its
 * class is MainApplication. It also checks that the manifest's launch intent names LoginActivity,
 * and it runs that activity through setup. The test then reads the login button's label and
 * confirms that applicationStateSubject turns Active while the activity is resumed and Inactive
 * after pause and stop.
 */
package com.braroto.tovinapp

import android.app.Activity
import android.os.Looper
import android.widget.Button
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.stubs.AccountServer
import com.braroto.tovinapp.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
    @Test
    fun startsFromManifestAndShowsLogin() {
        AccountServer.shared
        // Taking the time before and after creating the app brackets the moment when
        // firstStartupTime is written.
        val before = System.currentTimeMillis()
        val app = RuntimeEnvironment.getApplication()
        assertTrue(Preferences.firstStartupTime in before..System.currentTimeMillis())
        assertTrue(app is MainApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        val activity = controller.get()
        // Idling runs anything the activity posted during setup before the label and state are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("登录", activity.findViewById<Button>(R.id.buttonLogin).text.toString())
        assertEquals(MainApplication.ApplicationState.Active, MainApplication.instance.applicationStateSubject.value)
        controller.pause().stop()
        assertEquals(MainApplication.ApplicationState.Inactive, MainApplication.instance.applicationStateSubject.value)
    }
}
