/*
 * Maps a luminance reading and a warnings-per-hour count to risk scores from 0 to 5 by fixed
 * bands.
 */
package com.braroto.tovinapp.model

object RiskConvertor {
    /**
     * Very low light (0–99) scores 2, only 100–749 scores 0, and negative values fall through to
     * 5.
     */
    fun lightRisk(luminance: Int): Int {
        return when(luminance) {
            in 0..99 -> 2
            in 100..749 -> 0
            in 750..999 -> 1
            in 1000..1999 -> 2
            in 2000..2999 -> 3
            in 3000..3999 -> 4
            else -> 5
        }
    }

    fun warningRisk(warningPerHour: Int): Int {
        return when(warningPerHour) {
            in 0..4 -> 0
            in 5..9 -> 1
            in 10..19 -> 2
            in 20..29 -> 3
            in 30..39 -> 4
            else -> 5
        }
    }
}
