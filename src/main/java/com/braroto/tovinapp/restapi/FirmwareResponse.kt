/*
 * Holds one firmware release from the server; the all-default parameters give the class a
 * no-argument constructor.
 */
package com.braroto.tovinapp.restapi

data class FirmwareResponse(
    var id: Int = 0,
    var versionNo: String = "",
    var downloadUrl: String = "",
    var editionDesc: String = "",
    var createdTime: String = "",
    var typeName: String = "",
    var hardwareVersion: Int = 0
)
