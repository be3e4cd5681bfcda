/*
 * Holds a configuration payload: app version and update details for two platforms, an auth code
 * expiry count and three optional arrays of FirmwareResponse. The generated data class members
 * would compare and hash those arrays by identity, so equals and hashCode are written out by hand,
 * and they must stay in step whenever a property is added.
 */
package com.braroto.tovinapp.restapi

import java.util.Arrays

/**
 * Every property has a default, so an instance can be built with no arguments: strings empty,
 * flags false, expiry zero and firmware arrays null.
 */
data class SystemConfigResponse
    (
    var apiVersion:String = "",
    var iosAppVersion:String = "",
    var iosUpdateUrl:String = "",
    var iosForceUpdate:Boolean = false,
    var iosEditionDesc:String = "",
    var aosAppVersion:String = "",
    var aosUpdateUrl:String = "",
    var aosForceUpdate:Boolean = false,
    var aosEditionDesc:String = "",
    var authCodeExpiry: Int = 0,
    var lampFirmwares:Array<FirmwareResponse>? = null,
    var lampSmartPensProd:Array<FirmwareResponse>? = null,
    var lampSmartPensTest:Array<FirmwareResponse>? = null
) {

    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes stops a subclass instance from ever equalling a base one; a
        // null other also fails here, since other?.javaClass is then null.
        if (javaClass != other?.javaClass) return false

        other as SystemConfigResponse

        if (apiVersion != other.apiVersion) return false
        if (iosAppVersion != other.iosAppVersion) return false
        if (iosUpdateUrl != other.iosUpdateUrl) return false
        if (iosForceUpdate != other.iosForceUpdate) return false
        if (iosEditionDesc != other.iosEditionDesc) return false
        if (aosAppVersion != other.aosAppVersion) return false
        if (aosUpdateUrl != other.aosUpdateUrl) return false
        if (aosForceUpdate != other.aosForceUpdate) return false
        if (aosEditionDesc != other.aosEditionDesc) return false
        if (authCodeExpiry != other.authCodeExpiry) return false
        // Arrays.equals counts two null arrays as equal and null against non-null as unequal, then
        // compares elements with their own equals.
        if (!Arrays.equals(lampFirmwares, other.lampFirmwares)) return false
        if (!Arrays.equals(lampSmartPensProd, other.lampSmartPensProd)) return false
        if (!Arrays.equals(lampSmartPensTest, other.lampSmartPensTest)) return false

        return true
    }

    // Folds the same fields that equals checks, multiplying by 31 at each step, so instances that
    // compare equal always hash alike.
    override fun hashCode(): Int {
        var result = apiVersion.hashCode()
        result = 31 * result + iosAppVersion.hashCode()
        result = 31 * result + iosUpdateUrl.hashCode()
        result = 31 * result + iosForceUpdate.hashCode()
        result = 31 * result + iosEditionDesc.hashCode()
        result = 31 * result + aosAppVersion.hashCode()
        result = 31 * result + aosUpdateUrl.hashCode()
        result = 31 * result + aosForceUpdate.hashCode()
        result = 31 * result + aosEditionDesc.hashCode()
        result = 31 * result + authCodeExpiry
        // A null array adds 0 while an empty one adds 1, since Arrays.hashCode of an empty array
        // is 1; equals also tells the two apart.
        result = 31 * result + (lampFirmwares?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (lampSmartPensProd?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (lampSmartPensTest?.let { Arrays.hashCode(it) } ?: 0)
        return result
    }
}
