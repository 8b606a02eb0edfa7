/*
 * Checks that a LedView placed in a 40 by 40 FrameLayout draws in the colour set on it. The layout
 * is measured and laid out at exactly 40 by 40, the colour is set to green, the whole layout is
 * drawn into a bitmap, and the centre pixel is compared.
 */
package com.dortarix.rfid.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LedViewTest {
    @Test
    fun theLedIsDrawnInItsColourInALayout() {
        val app = RuntimeEnvironment.getApplication()
        val led = LedView(app).apply { paint = Paint() }
        val layout = FrameLayout(app).apply { addView(led, FrameLayout.LayoutParams(40, 40)) }
        layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 40, 40)
        led.setLedColor(Color.GREEN)
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        layout.draw(Canvas(bitmap))
        // Pixel (20, 20) is the middle of the 40-pixel square, so only the LED's centre is
        // checked, not its edges.
        assertEquals(Color.GREEN, bitmap.getPixel(20, 20))
    }
}
