/*
 * Subsampling image view that, once its image is ready, draws a ring centered on the image. A
 * black stroke twice the base width is drawn first, then a colored stroke of the base width over
 * it, which gives the ring a dark outline. The center and radius are taken in source pixels and
 * converted to view coordinates, so the ring follows pan and zoom.
 */
package com.braroto.tovinapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class CircleImageView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null): SubsamplingScaleImageView(context, attr) {
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private var strokeWidth: Int = 0
    private val sCenter: PointF = PointF()

    init {
        initialise()
    }

    private fun initialise() {
        val density = resources.displayMetrics.densityDpi.toFloat()
        // At 480 dpi the base stroke is 8 pixels; integer truncation makes it 0 below 60 dpi.
        strokeWidth = (density / 60f).toInt()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isReady) {
            return
        }

        sCenter.apply {
            x = (sWidth / 2).toFloat()
            y = (sHeight / 2).toFloat()
        }
        val vxy = sourceToViewCoord(sCenter)
        // A quarter of the source width, scaled to view pixels, so the ring spans half the image's
        // width.
        val radius = sWidth * 0.25f * scale

        paint.apply {
            strokeWidth = (this@CircleImageView.strokeWidth * 2).toFloat()
            color = Color.BLACK
        }
        canvas.drawCircle(vxy.x, vxy.y, radius, paint)

        paint.apply {
            strokeWidth = this@CircleImageView.strokeWidth.toFloat()
            color = Color.argb(255, 51, 181, 229)
        }
        canvas.drawCircle(vxy.x, vxy.y, radius, paint)
    }
}
