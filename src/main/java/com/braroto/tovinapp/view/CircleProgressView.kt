/*
 * Custom view that draws a progress ring: a full track circle, then an arc that starts at twelve
 * o'clock and sweeps clockwise by progress times 360 degrees. Every constructor calls init, which
 * reads colors, stroke widths, the initial progress and a glow radius from styled attributes,
 * falls back to the field defaults, and bakes them into two Paints. onLayout stores the arc's
 * square bounds, and onDraw recomputes the same center and radius for the track circle.
 * setProgress clamps its input and triggers a redraw.
 */
package com.braroto.tovinapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.braroto.tovinapp.R
import kotlin.properties.Delegates

class CircleProgressView : View {

    private var mProgress: Float = 0.618f

    private var mProgressColor: Int = Color.YELLOW
    private var mProgressWidth: Float = 4f
    /**
     * Assigned in init, which every constructor calls; reading either paint before that throws.
     */
    private var mProgressPaint: Paint by Delegates.notNull()
    private var mTrackColor: Int = Color.LTGRAY
    private var mTrackWidth: Float = 4f
    private var mTrackPaint: Paint by Delegates.notNull()

    constructor(context: Context) : super(context){
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    val progress: Float
        get() = mProgress

    fun setProgress(value: Float) {
        // Clamps into 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        val newValue = if (value > 1) 1f else if (value < 0) 0f else value
        mProgress = newValue
        invalidate()
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyle, 0)

        // This assigns the field directly rather than through setProgress, so a value set in XML
        // is not clamped.
        mProgress = typedArray.getFloat(R.styleable.CircleProgressView_progress, mProgress)

        mProgressColor = typedArray.getColor(R.styleable.CircleProgressView_progressColor, mProgressColor)
        mProgressWidth = typedArray.getDimension(R.styleable.CircleProgressView_progressWidth, mProgressWidth)
        // Glow radius in pixels, default 4. It is applied below as a shadow in the progress color
        // with no offset.
        val shadow = typedArray.getDimension(R.styleable.CircleProgressView_progressShadow, 4f)

        mProgressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mProgressColor
            strokeWidth = mProgressWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            setShadowLayer(shadow, 0f, 0f, mProgressColor)
        }

        mTrackColor = typedArray.getColor(R.styleable.CircleProgressView_trackColor, mTrackColor)
        mTrackWidth = typedArray.getDimension(R.styleable.CircleProgressView_trackWidth, mTrackWidth)

        mTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mTrackColor
            strokeWidth = mTrackWidth
            style = Paint.Style.STROKE
        }

        // Returns the TypedArray to the system for reuse, so it must not be read after this call.
        typedArray.recycle()

    }

    private var circleBounds = RectF()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        val cx = paddingLeft + contentWidth / 2
        val cy = paddingTop + contentHeight / 2
        // Half the smaller content side, so the circle fits. For example, 200x120 content with no
        // padding gives center (100, 60) and radius 60, using integer division.
        val radius = Math.min(contentHeight, contentWidth) / 2

        circleBounds.set((cx - radius).toFloat(), (cy - radius).toFloat(), (cx + radius).toFloat(), (cy + radius).toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        val cx = paddingLeft + contentWidth / 2
        val cy = paddingTop + contentHeight / 2
        val radius = Math.min(contentHeight, contentWidth) / 2

        // For example, progress 0.25 sweeps 90 degrees.
        val sweepAngle = 360 * progress

        canvas.save()
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), radius.toFloat(), mTrackPaint)
        // Software rendering lets the progress paint's shadow layer draw on an arc, which hardware
        // acceleration does not do on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mProgressPaint)
        // Starting at -90 degrees puts the arc's start at twelve o'clock. With useCenter false,
        // only the stroke is drawn, not a filled wedge.
        canvas.drawArc(circleBounds, -90f, sweepAngle, false, mProgressPaint)
        canvas.restore()
    }

}
