/*
 * Decodes image bytes into a bitmap downsampled eightfold per side, or null when the bytes cannot
 * be decoded.
 */
package com.braroto.tovinapp.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

fun ByteArray.bitmap(): Bitmap? {
    val options = BitmapFactory.Options()

    options.inSampleSize = 8
    return BitmapFactory.decodeByteArray(this, 0, this.size, options)
}
