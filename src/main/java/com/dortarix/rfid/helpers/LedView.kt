/*
 * Draws a round indicator: a disc filled with the stored color and ringed by a light gray outline.
 * Changing the color triggers a redraw. paint is lateinit, so it must be assigned before the first
 * draw or onDraw throws.
 */
package com.dortarix.rfid.helpers

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.ViewGroup

class LedView(context: Context) : ViewGroup(context) {
    private val outlineWidthDp = 1
    lateinit var paint: Paint
    private var ledColor = 0

    init {
        // A view group skips onDraw unless drawing is turned on.
        setWillNotDraw(false)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // No children to lay out
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val xc = (width / 2).toFloat()
        val yc = (height / 2).toFloat()
        // The radius comes from the width alone, so the disc fits only when the view is at least
        // as tall as it is wide.
        val radius = (width / 2).toFloat()
        paint.color = ledColor
        paint.style = Paint.Style.FILL
        canvas.drawCircle(xc, yc, radius, paint)
        paint.color = Color.LTGRAY
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = 1f
        // Converts 1 dp to pixels and truncates to a whole number. For example, a density of 2.75
        // gives a stroke of 2 px.
        paint.strokeWidth = (outlineWidthDp * Resources.getSystem().displayMetrics.density).toInt().toFloat()
        // The stroke is centered on its path, so shrinking the radius keeps it inside the view.
        // With width 40, the radius is 20 and the outline sits at 19, so a 2 px stroke spans 18 to
        // 20.
        canvas.drawCircle(xc, yc, radius * 0.95f, paint)
    }

    fun getLedColor(): Int {
        return ledColor
    }

    fun setLedColor(value: Int) {
        ledColor = value
        // Schedules onDraw so the new color appears on the next frame.
        invalidate()
    }
}
