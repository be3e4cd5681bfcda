/*
 * Turns bytes into uppercase hex, two characters per byte with the high nibble first; a byte of -1
 * gives "FF".
 */
package com.braroto.tovinapp.util

val hexTable = "0123456789ABCDEF".toCharArray()

fun ByteArray.hexString(): String {
    val sb = StringBuilder()
    for (b in this) {
        val high = (b.toInt() and 0xF0) ushr 4
        val low = b.toInt() and 0x0F
        sb.append(hexTable[high])
        sb.append(hexTable[low])
    }
    return sb.toString()
}
