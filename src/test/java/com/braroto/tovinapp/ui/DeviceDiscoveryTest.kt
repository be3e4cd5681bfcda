/*
 * Tests the device discovery card using SimulatedLamp advertisers. The card shows the lamp with
 * the strongest signal. A tap opens the add view, and confirming stores the device under the typed
 * name, or under LampController.defaultName when no name is typed. setUp enables the shadow
 * Bluetooth adapter and grants coarse location. settle() alternates main-looper time with short
 * real sleeps so scan reports from other threads reach the views. The card is fetched again after
 * each add, and a confirm with nothing found adds no controller.
 */
package com.braroto.tovinapp.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.device.lamp.view.LampViewHold
import com.braroto.tovinapp.device.model.DeviceModel
import com.braroto.tovinapp.model.MainRealm
import com.braroto.tovinapp.stubs.AccountServer
import com.braroto.tovinapp.stubs.SimulatedLamp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

/**
 * The add card at the end of MainActivity's device list finds the nearest device and adds
 * it. The screen is a phone's on which a lamp card and the add card fit in the list together.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class DeviceDiscoveryTest {
    @Before
    fun setUp() {
        // Accessing AccountServer.shared creates the stub server before any screen is built.
        AccountServer.shared
        // An enabled adapter and a granted location permission are what the scan needs to start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Three rounds of 60 ms looper time and a 20 ms real sleep, giving work on other threads a
     * chance to post back in between.
     */
    private fun settle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        Thread.sleep(20)
    }

    private fun list(activity: MainActivity): RecyclerView {
        settle()
        return activity.findViewById(R.id.recyclerView)
    }

    /**
     * The add card is the last adapter item. The cast fails if that position is not laid out,
     * which the screen size in the class config avoids.
     */
    private fun addCard(activity: MainActivity): DeviceDiscoveryViewHold {
        val list = list(activity)
        return list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1) as DeviceDiscoveryViewHold
    }

    /**
     * single() requires exactly one stored device with this model number, so a double add would
     * fail here.
     */
    private fun storedName(lamp: SimulatedLamp) =
            MainRealm.realm.where(DeviceModel::class.java).equalTo("modelNumber", lamp.modelNumber).findAll().single().name

    @Test
    fun findsTheNearestLampAndAddsItUnderTheTypedOrDefaultName() {
        // -45 is a stronger signal than -70, so near is the one offered.
        val far = SimulatedLamp("00:11:22:33:45:01", "SL001B0000101").apply { rssi = -70 }
        val near = SimulatedLamp("00:11:22:33:45:02", "SL001B0000102").apply { rssi = -45 }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var card = addCard(activity)
        far.advertise()
        near.advertise()
        settle()
        assertEquals(near.modelNumber, card.textDevice!!.text.toString())
        assertEquals("发现台灯，点击添加", card.textTip!!.text.toString())

        card.cardViewDiscovery!!.performClick()
        settle()
        assertEquals(near.modelNumber, card.textModelNumber!!.text.toString())
        // With no name typed, the name field's hint is the default name.
        assertEquals(LampController.defaultName, card.textName!!.hint.toString())
        card.textName!!.setText("书桌灯")
        card.cardViewConfirm!!.performClick()
        assertEquals("台灯已添加。", ShadowToast.getTextOfLatestToast())
        assertEquals("书桌灯", storedName(near))

        // The card scans again and does not offer the added lamp; once it moves away the other
        // one is the nearest.
        card = addCard(activity)
        near.advertise()
        settle()
        // Near is already added, so even after it advertises again it is not offered.
        assertNotEquals(near.modelNumber, card.textDevice!!.text.toString())
        near.rssi = -90
        near.advertise()
        settle()
        assertEquals(far.modelNumber, card.textDevice!!.text.toString())
        card.cardViewDiscovery!!.performClick()
        settle()
        card.cardViewConfirm!!.performClick()
        // Nothing was typed for far, so it is stored under the default name.
        assertEquals(LampController.defaultName, storedName(far))

        val lampCard = list(activity).findViewHolderForAdapterPosition(0) as LampViewHold
        assertEquals("书桌灯", lampCard.textName!!.text.toString())
        // Controllers are listed in the order they were added.
        assertEquals(listOf(near.modelNumber, far.modelNumber), DeviceControllerManager.deviceControllers.map { it.model.modelNumber })
    }

    @Test
    fun confirmWithNoneFoundSaysNoDeviceFound() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = addCard(activity)
        // Before any scan report the card says no device was found and does not accept taps.
        assertEquals("未发现设备", card.textDevice!!.text.toString())
        assertFalse(card.cardViewDiscovery!!.isClickable)
        // Controller count before confirming, to show that nothing is added.
        val count = DeviceControllerManager.deviceControllers.size

        // The card takes no tap now; its click, as from a tap made before the first scan report,
        // reaches the add scene with no device.
        card.cardViewDiscovery!!.performClick()
        settle()
        card.cardViewConfirm!!.performClick()
        assertEquals("未发现设备。", ShadowToast.getTextOfLatestToast())
        // Confirming with no device shows a toast and leaves the controller count unchanged.
        assertEquals(count, DeviceControllerManager.deviceControllers.size)
    }
}
