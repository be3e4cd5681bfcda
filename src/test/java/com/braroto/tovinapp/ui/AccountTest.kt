/*
 * Runs the login, forgotten-password, sign-up and logout flows against AccountServer.shared, a
 * stub server. The tests seed its users and read back its issued codes and request log. Screen
 * tests type into fields and click, then wait for a finish or a toast, because the server reply
 * arrives asynchronously. Local validation errors appear on the fields at once and send nothing,
 * which served() shows by counting requests before and after. A successful login stores the
 * account in Preferences; logout clears it and starts LoginActivity. The sign-up test calls
 * RestApi.brarotoService directly, with no screen.
 */
package com.braroto.tovinapp.ui

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.restapi.RestApi
import com.braroto.tovinapp.stubs.AccountServer
import com.braroto.tovinapp.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AccountTest {
    /**
     * Set in setUp before each test.
     */
    private lateinit var server: AccountServer

    @Before
    fun setUp() {
        // Every test gets the same shared instance, and each test registers its own mobile number.
        server = AccountServer.shared
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * Looks the view up as a TextView so it works for buttons and for text links such as
     * textForgetPassword alike.
     */
    private fun click(activity: Activity, id: Int) = activity.findViewById<TextView>(id).performClick()

    /**
     * Returns the field's error text, or null when no error is set.
     */
    private fun error(activity: Activity, id: Int) = activity.findViewById<EditText>(id).error?.toString()

    /** The last screen [activity] started, skipping the Bluetooth-enable request. */
    private fun lastStarted(activity: Activity): Intent? =
            generateSequence { shadowOf(activity).nextStartedActivity }.lastOrNull()

    /**
     * Waits through waitFor until the latest toast shows exactly the given text.
     */
    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Counts logged requests whose path, with any query string after "?" cut off, ends with the
     * given path. For example "/api/login?a=1" counts for "/api/login".
     */
    private fun served(path: String) = server.requestLog.count { it.substringBefore("?").endsWith(path) }

    @Test
    fun logsInAndOpensMainScreen() {
        // Registers a user with a number, a password and a nickname on the stub server.
        server.addUser("13800000001", "secret1", "小明")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.textMobileNumber, "13800000001")
        type(login, R.id.textPassword, "secret1")
        click(login, R.id.buttonLogin)

        // The login reply is asynchronous, so the test waits for the screen to finish before
        // checking what it started.
        waitFor { login.isFinishing }
        // lastStarted drains every started intent and keeps the last one, which must be
        // MainActivity.
        assertEquals(MainActivity::class.java.name, lastStarted(login)!!.component!!.className)
        assertEquals("13800000001", Preferences.mobileNumber)
        assertEquals("secret1", Preferences.password)
        assertEquals("小明", Preferences.nickName)
        // The password goes in the request body, never in the URL.
        assertFalse(server.requestLog.any { it.contains("secret1") })
    }

    @Test
    fun loginShowsEmptyFieldsAndWrongPassword() {
        server.addUser("13800000002", "secret2", "小红")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Baseline login count, to show that the validation failures below reach no server.
        val logins = served("/api/login")
        // With both fields empty, only the number field is flagged first.
        click(login, R.id.buttonLogin)
        assertEquals("请输入手机号", error(login, R.id.textMobileNumber))

        type(login, R.id.textMobileNumber, "13800000002")
        click(login, R.id.buttonLogin)
        assertEquals("请输入密码", error(login, R.id.textPassword))
        assertEquals(logins, served("/api/login"))

        type(login, R.id.textPassword, "wrong")
        click(login, R.id.buttonLogin)
        // The wrong password does reach the server and is answered with a toast. The screen stays
        // open and starts nothing.
        waitForToast("密码错误")
        assertFalse(login.isFinishing)
        assertNull(lastStarted(login))
    }

    @Test
    fun resetsForgottenPasswordWithSmsCode() {
        server.addUser("13800000003", "old", "小刚")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The forget-password link starts ForgetPasswordActivity, which is built here from that
        // very intent.
        click(login, R.id.textForgetPassword)
        val forget = Robolectric.buildActivity(ForgetPasswordActivity::class.java, lastStarted(login)).setup().get()

        type(forget, R.id.textMobileNumber, "13800000003")
        click(forget, R.id.buttonRequestAuthCode)
        waitForToast("验证码已发送。")
        // Types the code the server issued for this number.
        type(forget, R.id.textAuthCode, server.authCodeFor("13800000003")!!)
        type(forget, R.id.textPassword, "new3")
        type(forget, R.id.textPasswordConfirm, "new3")
        click(forget, R.id.buttonRegister)

        // After a reset the screen finishes and returns to LoginActivity. The server holds the new
        // password, and the number is kept in Preferences.
        waitFor { forget.isFinishing }
        assertEquals(LoginActivity::class.java.name, lastStarted(forget)!!.component!!.className)
        assertEquals("new3", server.users["13800000003"]!!.password)
        assertEquals("13800000003", Preferences.mobileNumber)
    }

    @Test
    fun forgottenPasswordShowsEmptyMismatchedFieldsAndWrongCode() {
        server.addUser("13800000004", "old", "小兰")
        val forget = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        val resets = served("/api/forgetPwd")
        // Requesting a code with no number flags the number field. The error is then cleared so
        // the next line shows the register button sets it on its own.
        click(forget, R.id.buttonRequestAuthCode)
        assertEquals("请输入手机号", error(forget, R.id.textMobileNumber))
        forget.findViewById<EditText>(R.id.textMobileNumber).error = null
        click(forget, R.id.buttonRegister)
        assertEquals("请输入手机号", error(forget, R.id.textMobileNumber))

        type(forget, R.id.textMobileNumber, "13800000004")
        // Register checks the fields in order: number, password, confirmation, then whether the
        // two passwords match.
        click(forget, R.id.buttonRegister)
        assertEquals("请输入密码", error(forget, R.id.textPassword))
        type(forget, R.id.textPassword, "new4")
        click(forget, R.id.buttonRegister)
        assertEquals("请确认密码", error(forget, R.id.textPasswordConfirm))
        type(forget, R.id.textPasswordConfirm, "new5")
        click(forget, R.id.buttonRegister)
        assertEquals("密码不一致", error(forget, R.id.textPasswordConfirm))
        // None of these validation failures sent a reset request.
        assertEquals(resets, served("/api/forgetPwd"))

        click(forget, R.id.buttonRequestAuthCode)
        waitForToast("验证码已发送。")
        // The "x" prefix makes the code wrong while the other fields are valid.
        type(forget, R.id.textAuthCode, "x" + server.authCodeFor("13800000004"))
        // The confirmation now matches, so only the code can be refused.
        type(forget, R.id.textPasswordConfirm, "new4")
        click(forget, R.id.buttonRegister)
        waitForToast("验证码错误")
        // A refused code leaves the old password on the server and the screen open.
        assertEquals("old", server.users["13800000004"]!!.password)
        assertFalse(forget.isFinishing)
    }

    @Test
    fun signsUpWithSmsCodeAndRefusesWrongCode() {
        // Calls run synchronously through Retrofit's execute().
        val service = RestApi.brarotoService
        assertTrue(service.requestAuthCode("13800000005").execute().isSuccessful)
        val code = server.authCodeFor("13800000005")!!

        // A wrong code gets HTTP 400. Its error body, converted by RestApi.errorConverter, carries
        // the message, and no user is created.
        val refused = service.register("13800000005", "x$code", "pw5", "pw5", "小军").execute()
        assertEquals(400, refused.code())
        assertEquals("验证码错误", RestApi.errorConverter.convert(refused.errorBody()!!)!!.message)
        assertNull(server.users["13800000005"])

        // The correct code creates the user and returns it with the given nickname.
        val user = service.register("13800000005", code, "pw5", "pw5", "小军").execute().body()!!
        assertEquals("小军", user.nickName)
        assertEquals("pw5", server.users["13800000005"]!!.password)
    }

    @Test
    fun logsOutFromMenuAndProfile() {
        // Creates the lazily loaded application before Preferences is written.
        RuntimeEnvironment.getApplication()
        // Two ways to log out, each tried on a fresh MainActivity with stored credentials.
        for (logOut in listOf<(MainActivity) -> Unit>(
                { shadowOf(it).clickMenuItem(R.id.menu_logout) },
                { it.findViewById<Button>(R.id.buttonLogout).performClick() })) {
            Preferences.mobileNumber = "13800000006"
            Preferences.password = "pw6"
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Drains intents started during creation, so the check below sees only what logout
            // started.
            lastStarted(main)
            logOut(main)
            // Logout clears both stored credentials.
            assertNull(Preferences.mobileNumber)
            assertNull(Preferences.password)
            assertEquals(LoginActivity::class.java.name, lastStarted(main)!!.component!!.className)
        }
    }
}
