/*
 * Keeps account fields, lamp and pencap firmware versions, and firmware images as persisted
 * preferences through Kotpref delegates. Firmware bytes are stored as Base64 text and converted on
 * access. The lamp getters and setters choose the V1 or V2 field by hardware version 1 or 2.
 */
package com.braroto.tovinapp.model

import android.util.Base64
import com.chibatching.kotpref.KotprefModel

object Preferences : KotprefModel() {
    var firstStartupTime by longPref()

    var mobileNumber: String? by nullableStringPref()
    var password: String? by nullableStringPref()
    var nickName: String? by nullableStringPref()
    var avatarBase64: String? by nullableStringPref()

    var selectedLampModelNumber: String? by nullableStringPref()

    var lampV1FirmwareVersion: String? by nullableStringPref()
    var lampV1FirmwareBase64: String? by nullableStringPref()

    var lampV2FirmwareVersion: String? by nullableStringPref()
    var lampV2FirmwareBase64: String? by nullableStringPref()

    var pencapFirmwareVersion: String? by nullableStringPref()
    var pencapFirmwareBase64: String? by nullableStringPref()

    /**
     * Any hardware version other than 1 or 2 returns null here, while both setters throw
     * IllegalArgumentException for the same input.
     */
    fun getLampFirmwareVersion(hardwareVersion: Int) = when (hardwareVersion) {
        1 -> lampV1FirmwareVersion
        2 -> lampV2FirmwareVersion
        else -> null
    }

    fun setLampFirmwareVersion(hardwareVersion: Int, firmwareVersion: String) {
        when (hardwareVersion) {
            1 -> lampV1FirmwareVersion = firmwareVersion
            2 -> lampV2FirmwareVersion = firmwareVersion
            else -> throw IllegalArgumentException("invalid hardwareVersion")
        }
    }

    /**
     * Returns null when no image is stored or the version is unknown. Otherwise it decodes the
     * stored text back into bytes, which pairs with setLampFirmware because both use the DEFAULT
     * flags.
     */
    fun getLampFirmware(hardwareVersion: Int): ByteArray? {
        return when (hardwareVersion) {
            1 -> lampV1FirmwareBase64
            2 -> lampV2FirmwareBase64
            else -> null
        }?.let {
            Base64.decode(it, Base64.DEFAULT)
        }
    }

    fun setLampFirmware(hardwareVersion: Int, firmware: ByteArray) {
        val firmwareBase64 = Base64.encodeToString(firmware, Base64.DEFAULT)
        when (hardwareVersion) {
            1 -> lampV1FirmwareBase64 = firmwareBase64
            2 -> lampV2FirmwareBase64 = firmwareBase64
            else -> throw IllegalArgumentException("invalid hardwareVersion")
        }
    }
}
