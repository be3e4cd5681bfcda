/*
 * Robolectric tests with native graphics that draw the custom views into bitmaps and check pixel
 * colours, and that check where the avatar sits as the app bar collapses. render gives each view
 * an exact square size, lays it out at the origin and draws it, so the pixel coordinates in the
 * tests match the view's own coordinates. setUp starts the shared account server before any test
 * builds an activity.
 */
package com.braroto.tovinapp.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.view.View
import com.braroto.tovinapp.R
import com.braroto.tovinapp.stubs.AccountServer
import com.braroto.tovinapp.ui.MainActivity
import com.davemorrissey.labs.subscaleview.ImageSource
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {

    @Before
    fun setUp() {
        // Reading the lazy shared server starts it and sets the restapi.baseUrl system property to
        // its address, so MainActivity talks to it.
        AccountServer.shared
    }

    private fun render(view: View, size: Int): Bitmap {
        // EXACTLY makes the view take size in both dimensions whatever it asks for, which keeps
        // the bitmap and layout square.
        val spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    @Test
    fun circleProgressDrawsItsArcFromXmlAndClampsSetProgress() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.progress, "0.25")
            .addAttribute(R.attr.progressColor, "#FFFF0000")
            .addAttribute(R.attr.progressWidth, "8px")
            .addAttribute(R.attr.trackColor, "#FF0000FF")
            .addAttribute(R.attr.trackWidth, "8px")
            .build()
        val view = CircleProgressView(RuntimeEnvironment.getApplication(), attrs)
        view.setPadding(10, 10, 10, 10)
        val bitmap = render(view, 100)
        // Ring of radius 40 around (50, 50); the arc runs clockwise from 12 to 3 o'clock.
        assertEquals(Color.RED, bitmap.getPixel(78, 21))
        // (21, 78) is about 40 px from the centre in the lower-left quarter, outside the 0.25 arc,
        // so only the track shows there.
        assertEquals(Color.BLUE, bitmap.getPixel(21, 78))
        assertEquals(Color.BLUE, bitmap.getPixel(50, 89))
        // The centre lies inside the ring, where nothing is drawn.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50))

        // Values outside 0..1 are clamped: 1.5 becomes 1 and -0.2 becomes 0.
        view.setProgress(1.5f)
        assertEquals(1f, view.progress, 0f)
        view.setProgress(-0.2f)
        assertEquals(0f, view.progress, 0f)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun circleImageDrawsARingOverTheImage() {
        val view = CircleImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        view.setImage(ImageSource.bitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }))
        val bitmap = render(view, 200)
        // Radius 200 * 0.25 = 50 around (100, 100); at 480 dpi the blue stroke is 8 px, over a
        // black ring twice as wide.
        assertEquals(Color.WHITE, bitmap.getPixel(100, 100))
        assertEquals(Color.argb(255, 51, 181, 229), bitmap.getPixel(150, 100))
        assertEquals(Color.BLACK, bitmap.getPixel(156, 100))
        assertEquals(Color.WHITE, bitmap.getPixel(160, 100))
    }

    @Test
    fun avatarSlidesFromCentreToLeftAsTheBarCollapses() {
        // setup runs create, start and resume; idling the main looper then runs posted work so
        // layout is settled before positions are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val avatar = activity.findViewById<View>(R.id.imageAvatar)
        val coordinator = avatar.parent as CoordinatorLayout
        val appBar = coordinator.getChildAt(1) as AppBarLayout
        val behavior = (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
        // activity_main: a 168dp bar that collapses to 80dp, a 72dp avatar, a 320dp wide screen.
        assertEquals(88, appBar.totalScrollRange)
        // Halfway, at -44, the avatar is midway on both axes: x 124 / 2 = 62 and y (96 + 8) / 2 =
        // 52.
        for ((offset, x, y) in listOf(Triple(0, 124f, 96f), Triple(-44, 62f, 52f), Triple(-88, 0f, 8f))) {
            behavior.setTopAndBottomOffset(offset)
            // This lets behaviours that depend on the bar move the avatar before its position is
            // read.
            coordinator.dispatchDependentViewsChanged(appBar)
            assertEquals(x, avatar.x, 0f)
            assertEquals(y, avatar.y, 0f)
        }
    }
}
