/*
 * Draws a small outline icon, chosen by a kind string, as strokes on a 24-unit square grid. The
 * grid is scaled to the view's shorter side and centred. onDraw maps the canvas into that grid,
 * picks the shape for the kind and strokes it with one paint in the given tint. Unknown kinds get
 * a circled info mark. The line helpers turn a flat list of x,y pairs into one connected polyline,
 * reusing a single Path.
 */
package com.eldatec.gateway.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class GatewayIcon(context: Context, private val kind: String, private val tint: Int) : View(context) {
    private val linePath = Path()
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        style = Paint.Style.STROKE
        // The canvas is scaled, so this width is in grid units. In a 48px view the scale is 2,
        // which gives strokes about 3.4px wide.
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * This constructor gives the info icon in the default blue.
     */
    constructor(context: Context) : this(context, "info", GatewayColors.blue)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For a 100x60 view, edge is 60. The canvas is shifted by (20, 0) and scaled by 2.5, so
        // the 0..24 grid fills a centred 60px square.
        val edge = min(width, height).toFloat()
        // save and restore undo the translate and scale, so later drawing on this canvas is
        // unaffected.
        canvas.save()
        canvas.translate((width - edge) / 2f, (height - edge) / 2f)
        canvas.scale(edge / 24f, edge / 24f)
        when (kind) {
            "home" -> {
                line(canvas, 3, 10, 12, 3, 21, 10)
                line(canvas, 5, 9, 5, 21, 10, 21, 10, 14, 14, 14, 14, 21, 19, 21, 19, 9)
            }
            "server" -> {
                canvas.drawCircle(12f, 12f, 9f, pen)
                canvas.drawOval(8f, 3f, 16f, 21f, pen)
                line(canvas, 3, 12, 21, 12)
            }
            "clock" -> {
                canvas.drawCircle(12f, 12f, 9f, pen)
                line(canvas, 12, 6, 12, 12, 16, 15)
            }
            "shield" -> {
                line(canvas, 12, 2, 20, 5, 19, 15, 16, 19, 12, 22, 8, 19, 5, 15, 4, 5, 12, 2)
                line(canvas, 8, 12, 11, 15, 16, 9)
            }
            "settings" -> {
                canvas.drawCircle(12f, 12f, 6f, pen)
                canvas.drawCircle(12f, 12f, 2f, pen)
                // This draws eight ticks at 45 degree steps from radius 7 to radius 10. Index 0
                // gives the segment (19,12) to (22,12).
                for (index in 0 until 8) {
                    val angle = index * PI / 4.0
                    val cos = cos(angle).toFloat()
                    val sin = sin(angle).toFloat()
                    line(canvas, 12 + 7 * cos, 12 + 7 * sin, 12 + 10 * cos, 12 + 10 * sin)
                }
            }
            "bell" -> {
                line(canvas, 5, 17, 7, 14, 7, 8, 9, 5, 15, 5, 17, 8, 17, 14, 19, 17, 5, 17)
                // Android arc angles start at 3 o'clock and run clockwise, so a 0 to 180 sweep is
                // the lower half: the clapper below the bell.
                canvas.drawArc(9f, 17f, 15f, 23f, 0f, 180f, false, pen)
            }
            "back" -> {
                line(canvas, 14, 5, 7, 12, 14, 19)
                line(canvas, 7, 12, 21, 12)
            }
            "send" -> {
                line(canvas, 3, 10, 21, 3, 15, 21, 11, 13, 3, 10)
                line(canvas, 11, 13, 21, 3)
            }
            "activity", "pulse" -> line(canvas, 2, 12, 6, 12, 9, 5, 13, 19, 16, 10, 18, 12, 22, 12)
            "wifi" -> {
                // A sweep from 220 to 320 degrees is centred on 270, the top, so both arcs open
                // upward above the dot.
                canvas.drawArc(2f, 5f, 22f, 25f, 220f, 100f, false, pen)
                canvas.drawArc(6f, 10f, 18f, 22f, 220f, 100f, false, pen)
                canvas.drawCircle(12f, 19f, 1f, pen)
            }
            "sim" -> {
                line(canvas, 6, 3, 14, 3, 19, 8, 19, 21, 6, 21, 6, 3)
                canvas.drawRoundRect(9f, 10f, 16f, 17f, 1f, 1f, pen)
                line(canvas, 12, 10, 12, 17)
                line(canvas, 9, 13, 16, 13)
            }
            "chevron" -> line(canvas, 9, 6, 15, 12, 9, 18)
            "inbox" -> {
                canvas.drawRoundRect(3f, 5f, 21f, 20f, 2f, 2f, pen)
                line(canvas, 3, 12, 8, 12, 10, 15, 14, 15, 16, 12, 21, 12)
            }
            "refresh" -> {
                // The 280 degree arc leaves a gap in the upper right, where the arrowhead at
                // (20,4) to (14,10) sits.
                canvas.drawArc(4f, 4f, 20f, 20f, 30f, 280f, false, pen)
                line(canvas, 20, 4, 20, 10, 14, 10)
            }
            "phone" -> {
                canvas.drawRoundRect(6f, 2f, 18f, 22f, 2f, 2f, pen)
                line(canvas, 10, 5, 14, 5)
                line(canvas, 11, 19, 13, 19)
            }
            "battery" -> {
                canvas.drawRoundRect(7f, 4f, 17f, 22f, 2f, 2f, pen)
                line(canvas, 10, 2, 14, 2)
                line(canvas, 10, 9, 14, 9, 14, 18, 10, 18, 10, 9)
            }
            else -> {
                canvas.drawCircle(12f, 12f, 9f, pen)
                line(canvas, 12, 11, 12, 17)
                // With a round cap, this 0.2-long segment renders as the dot of the i.
                line(canvas, 12f, 7f, 12f, 7.2f)
            }
        }
        canvas.restore()
    }

    private fun line(canvas: Canvas, vararg points: Int) =
        line(canvas, *FloatArray(points.size) { points[it].toFloat() })

    /**
     * Points are read as x,y pairs and need an even count of at least two. The shared Path is
     * reset first so that earlier shapes are not redrawn.
     */
    private fun line(canvas: Canvas, vararg points: Float) {
        linePath.reset()
        linePath.moveTo(points[0], points[1])
        for (index in 2 until points.size step 2) {
            linePath.lineTo(points[index], points[index + 1])
        }
        canvas.drawPath(linePath, pen)
    }
}
