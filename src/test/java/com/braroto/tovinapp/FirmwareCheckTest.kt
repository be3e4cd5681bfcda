/*
 * Checks that a later app start downloads only the firmware whose stored version differs from the
 * server's. The server offers two lamp images and a pen-cap image, and a preferences file written
 * before the app exists says that lamp 1 is current, lamp 2 is older and there is no pen-cap
 * firmware. After startup, lamp 2 and the pen-cap image are stored, while lamp 1's image and the
 * first-startup time are left untouched.
 */
package com.braroto.tovinapp

import android.util.Base64
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.stubs.AccountServer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FirmwareCheckTest {
    /** A later start: hardware 1 already holds the server's version, hardware 2 an older one, no pen-cap firmware yet. */
    @Test
    fun downloadsOnlyFirmwareWhoseVersionDiffers() {
        val server = AccountServer.shared
        val lampV1 = byteArrayOf(1, 1, 1)
        val lampV2 = byteArrayOf(2, 2, 2, 2)
        val pencap = byteArrayOf(3, 3)
        // Same version as the one stored for hardware 1 below, so this image must not be fetched.
        server.addLampFirmware(1, "1.0.3", lampV1)
        server.addLampFirmware(2, "2.0.1", lampV2)
        server.setPencapFirmware("3.1", pencap)

        // The app's data folder, as Robolectric names it, before the app is created.
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.braroto.tovinapp-dataDir").toFile()
        // A one-byte image unlike lampV1, so a needless download would replace it and fail the
        // check on lamp 1's firmware.
        val stored = Base64.encodeToString(byteArrayOf(9), Base64.DEFAULT)
        File(dataDir, "shared_prefs").mkdirs()
        // Written in SharedPreferences' XML format; the preset firstStartupTime makes this a later
        // start rather than a first one.
        File(dataDir, "shared_prefs/Preferences.xml").writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" +
                "<string name=\"lampV1FirmwareVersion\">1.0.3</string>\n<string name=\"lampV1FirmwareBase64\">$stored</string>\n" +
                "<string name=\"lampV2FirmwareVersion\">2.0.0</string>\n<long name=\"firstStartupTime\" value=\"1500000000000\" />\n</map>\n")

        // With lazy loading the application is created here, and this confirms that it reads the
        // folder prepared above.
        assertEquals(dataDir.absolutePath, RuntimeEnvironment.getApplication().dataDir.absolutePath)
        waitFor { Preferences.lampV2FirmwareVersion == "2.0.1" && Preferences.pencapFirmwareVersion == "3.1" }

        assertArrayEquals(lampV2, Preferences.getLampFirmware(2))
        assertArrayEquals(pencap, Base64.decode(Preferences.pencapFirmwareBase64, Base64.DEFAULT))
        assertEquals("1.0.3", Preferences.lampV1FirmwareVersion)
        assertArrayEquals(byteArrayOf(9), Preferences.getLampFirmware(1))
        assertEquals(1500000000000L, Preferences.firstStartupTime)
        // Exactly two firmware requests reach the server, for lamp 2 and the pen cap; none is made
        // for lamp 1.
        assertEquals(2, server.requestLog.count { it.contains("/firmware/") })
    }
}
