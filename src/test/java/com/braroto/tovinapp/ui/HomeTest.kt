/*
 * Tests MainActivity's home and profile pages, plus the FAQ and About screens. It covers the
 * device list with its trailing discovery card, sunshine, water and fruit counts that follow
 * Realm, menu and card navigation, the Bluetooth and location prompts, and the avatar picker.
 * Native graphics mode makes bitmaps really encode and decode. setUp creates the stub server and
 * the application and clears the stored avatar, so every test starts with no avatar. Screens are
 * driven through shadow calls and checked through started intents, toasts and dialogs.
 */
package com.braroto.tovinapp.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.lamp.view.LampViewHold
import com.braroto.tovinapp.device.model.DeviceModel
import com.braroto.tovinapp.garden.model.FruitModel
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.garden.model.WaterModel
import com.braroto.tovinapp.garden.view.GardenActivity
import com.braroto.tovinapp.model.MainRealm
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.stubs.AccountServer
import com.braroto.tovinapp.waitFor
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {

    @Before
    fun setUp() {
        AccountServer.shared
        RuntimeEnvironment.getApplication()
        Preferences.avatarBase64 = null
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startMain(): MainActivity {
        // Idling after setup lets work posted during creation finish before the test starts
        // asserting.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Pops the next started intent and returns its class name. It throws if nothing was started.
     */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun homeShowsDevicesCountsAndOpensGardenFaqAndLogin() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        idle()
        // The lamp is added after the screen exists. Once idled, the list shows the lamp plus the
        // add card, 2 items.
        DeviceControllerManager.add("书桌灯", "LAMP-1", DeviceModel.Type.Lamp)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(list.findViewHolderForAdapterPosition(0) is LampViewHold)
        // After menu_add and 100 ms of looper time, position 1 holds the discovery card.
        shadowOf(activity).clickMenuItem(R.id.menu_add)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(list.findViewHolderForAdapterPosition(1) is DeviceDiscoveryViewHold)

        // One sunshine, two water and one fruit, none spent, so the counts read 1, 2 and 1.
        MainRealm.realm.executeTransaction {
            it.copyToRealm(SunshineModel())
            it.copyToRealm(WaterModel())
            it.copyToRealm(WaterModel())
            it.copyToRealm(FruitModel())
        }
        idle()
        val counts = listOf(R.id.textSunshine, R.id.textWater, R.id.textFruit)
        assertEquals(listOf("1", "2", "1"), counts.map { activity.findViewById<TextView>(it).text.toString() })
        // Setting SpendTime makes the sunshine count drop to 0, so only unspent rows are counted.
        MainRealm.realm.executeTransaction { it.where(SunshineModel::class.java).findFirst()!!.SpendTime = Date() }
        idle()
        assertEquals("0", activity.findViewById<TextView>(R.id.textSunshine).text.toString())

        // Each resource card opens GardenActivity.
        for (card in listOf(R.id.cardViewSunshine, R.id.cardViewWater, R.id.cardViewSeed)) {
            activity.findViewById<View>(card).performClick()
            assertEquals(GardenActivity::class.java.name, opened(activity))
        }
        shadowOf(activity).clickMenuItem(R.id.menu_garden)
        assertEquals(GardenActivity::class.java.name, opened(activity))
        shadowOf(activity).clickMenuItem(R.id.menu_faq)
        assertEquals(FAQActivity::class.java.name, opened(activity))
        shadowOf(activity).clickMenuItem(R.id.menu_logout)
        assertEquals(LoginActivity::class.java.name, opened(activity))
        assertTrue(activity.isFinishing)

        // Once destroyed, the screen no longer follows the counts.
        screen.pause().stop().destroy()
        // After destroy, a third water row leaves the text at 2.
        MainRealm.realm.executeTransaction { it.copyToRealm(WaterModel()) }
        idle()
        assertEquals("2", activity.findViewById<TextView>(R.id.textWater).text.toString())
    }

    @Test
    fun bluetoothAndLocationPromptsFollowTheAnswers() {
        val activity = startMain()
        // Starting the screen asks for Bluetooth to be enabled, for a result.
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        // An explanation dialog comes first. The permission request is made only after it is
        // dismissed and the looper idles.
        val explain = ShadowDialog.getLatestDialog()
        assertEquals("搜索蓝牙设备需要位置权限，请在接下来的对话框中允许。",
            explain.findViewById<TextView>(android.R.id.message).text.toString())
        explain.dismiss()
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions)
        // A granted answer shows a toast.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("已获得位置权限。", ShadowToast.getTextOfLatestToast())
        // A cancelled request (empty results) is answered with a dialog, not a crash.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(0))
        assertNotSame(explain, ShadowDialog.getLatestDialog())

        // Baseline toast count. RESULT_OK adds no toast, while RESULT_CANCELED shows a warning.
        val toasts = ShadowToast.shownToastCount()
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null)
        assertEquals(toasts, ShadowToast.shownToastCount())
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        assertEquals("蓝牙未打开，无法连接设备。", ShadowToast.getTextOfLatestToast())

        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The STATE_ON broadcast adds exactly one toast, and STATE_OFF shows its own message.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        shadowOf(adapter).setEnabled(false)
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        assertEquals("蓝牙已关闭。", ShadowToast.getTextOfLatestToast())

        // Without Bluetooth hardware there is no adapter and nothing to enable.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val noBluetooth = shadowOf(startMain())
        // Among all activities started for a result, none is the enable request.
        assertTrue(generateSequence { noBluetooth.nextStartedActivityForResult }.none { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE })
    }

    private fun picture(): ByteArray {
        // A 64x48 solid red PNG. PNG is lossless, so the quality of 100 has no effect.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** Taps [avatar] and answers its ACTION_GET_CONTENT request with [content] under [name]. */
    private fun answerPick(activity: Activity, avatar: ImageView, name: String, content: InputStream) {
        // The tap must start an ACTION_GET_CONTENT request for images.
        avatar.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        val uri = Uri.parse("content://media/external/images/$name")
        // Registers the stream as the content behind the URI, then answers the request with that
        // URI as its data.
        shadowOf(activity.contentResolver).registerInputStream(uri, content)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Answers the avatar's request with a picture and returns its bytes. */
    private fun pickAvatar(activity: Activity, avatar: ImageView, name: String): ByteArray {
        val bytes = picture()
        // Records every thread that reads from the stream.
        val readers = mutableSetOf<Thread>()
        answerPick(activity, avatar, name, object : ByteArrayInputStream(bytes) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { readers += Thread.currentThread() }
        })
        // Waits until the picked picture has been stored.
        waitFor { Preferences.avatarBase64 != null }
        // The picture is read off the main thread.
        assertFalse(Looper.getMainLooper().thread in readers)
        return bytes
    }

    /** Answers the avatar's request with content whose reading fails. */
    private fun pickUnreadable(activity: Activity, avatar: ImageView) {
        // Every read fails, as if the content could no longer be opened.
        answerPick(activity, avatar, "revoked", object : InputStream() {
            override fun read(): Int = throw IOException("revoked")
        })
        // There is no stored value to wait for, so a real sleep gives the background read time to
        // fail, and idle() delivers any result posted back.
        Thread.sleep(200)
        idle()
    }

    private fun shownWidth(avatar: ImageView) = (avatar.drawable as BitmapDrawable).bitmap.width

    @Test
    fun avatarPickedOnHomeAndProfileIsStoredAndShownAfterRestart() {
        val activity = startMain()
        val home = activity.findViewById<ImageView>(R.id.imageAvatar)
        val bytes = pickAvatar(activity, home, "1")
        assertArrayEquals(bytes, Base64.decode(Preferences.avatarBase64, Base64.DEFAULT))
        // The stored bytes are the full 64-wide picture, while the avatar is displayed at width 8.
        assertEquals(8, shownWidth(home))

        // The stored avatar is cleared between the home pick and the profile pick.
        Preferences.avatarBase64 = null // so that the wait sees the profile's pick
        val profile = activity.fragmentManager.findFragmentById(R.id.fragmentFamily).view!!.findViewById<ImageView>(R.id.imageAvatar)
        assertArrayEquals(pickAvatar(activity, profile, "2"), Base64.decode(Preferences.avatarBase64, Base64.DEFAULT))
        assertEquals(8, shownWidth(profile))

        // A new MainActivity reads the stored avatar and shows it at width 8 on both pages.
        val restarted = startMain()
        assertEquals(8, shownWidth(restarted.findViewById(R.id.imageAvatar)))
        assertEquals(8, shownWidth(restarted.fragmentManager.findFragmentById(R.id.fragmentFamily).view!!.findViewById(R.id.imageAvatar)))
    }

    @Test
    fun unreadablePickLeavesTheAvatarAndRaisesNoError() {
        val errors = mutableListOf<Throwable>()
        // Collects errors RxJava could not deliver. An empty list afterwards shows both failed
        // reads were handled.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val activity = startMain()
            pickUnreadable(activity, activity.findViewById(R.id.imageAvatar))
            pickUnreadable(activity, activity.fragmentManager.findFragmentById(R.id.fragmentFamily).view!!.findViewById(R.id.imageAvatar))
            assertEquals(listOf<Throwable>(), errors)
            assertNull(Preferences.avatarBase64)
        } finally {
            // Restores RxJava's default error handling for the other tests.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun profileShowsNicknameAndNumberAndOpensAboutFaqAndLogin() {
        // Values set before the screen starts are what the profile page shows.
        Preferences.nickName = "小明"
        Preferences.mobileNumber = "13800000000"
        val activity = startMain()
        val page = activity.fragmentManager.findFragmentById(R.id.fragmentFamily).view!!
        assertEquals("小明", page.findViewById<TextView>(R.id.textNickName).text.toString())
        assertEquals("13800000000", page.findViewById<TextView>(R.id.textMobileNumber).text.toString())
        page.findViewById<View>(R.id.layoutAbout).performClick()
        assertEquals(AboutActivity::class.java.name, opened(activity))
        page.findViewById<View>(R.id.layoutFaq).performClick()
        assertEquals(FAQActivity::class.java.name, opened(activity))
        page.findViewById<View>(R.id.buttonLogout).performClick()
        assertEquals(LoginActivity::class.java.name, opened(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun faqAndAboutShowTheirText() {
        val faq = Robolectric.buildActivity(FAQActivity::class.java).setup().get()
        // The FAQ text begins with its first question, and the About text ends with the version
        // line.
        assertTrue(faq.findViewById<TextView>(R.id.textFaq).text.startsWith("问：怎样添加台灯或笔套？"))
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertTrue(about.findViewById<TextView>(R.id.textAbout).text.endsWith("版本 1.0"))
    }
}
