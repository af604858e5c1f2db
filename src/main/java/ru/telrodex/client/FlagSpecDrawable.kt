/*
 * Draws a flag from a FlagSpec, whose shapes are positioned in fractions of width and height,
 * fitted at a fixed aspect ratio and centred in the drawable's bounds. Unframed specs paint their
 * shapes straight onto the canvas on every draw. Framed specs paint once into an offscreen ARGB
 * bitmap at the fitted pixel size and reuse it while that size holds, drawing it through a
 * BitmapShader as a rounded rectangle with a thin translucent edge. Alpha and colour filter are
 * stored by setAlpha and setColorFilter and applied at draw time, never baked into the cached
 * bitmap.
 */
package ru.telrodex.client

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal class FlagSpecDrawable(
    private val spec: FlagSpec,
    private val density: Float,
) : Drawable() {

    private val shapePaint = Paint()

    private val framePaint: Paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    private val edgePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x33FFFFFF
    }

    private val path = Path()
    private val oval = RectF()

    private val box = RectF()

    private val shaderMatrix = Matrix()

    /**
     * Bitmap and its shader are replaced together, only when the fitted pixel size changes; alpha
     * or filter changes leave them as they are.
     */
    private var cache: Bitmap? = null
    private var cacheShader: BitmapShader? = null

    private var level: Int = 255
    private var filter: ColorFilter? = null

    /**
     * Intrinsic size is 36 by 24 dp scaled by density, so density 2 gives 72 by 48 pixels.
     */
    override fun getIntrinsicWidth(): Int = (36 * density).roundToInt()

    override fun getIntrinsicHeight(): Int = (24 * density).roundToInt()

    override fun draw(canvas: Canvas) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return

        // Держим пропорции 3:2, вписываясь в bounds.
        var w = bounds.width().toFloat()
        // Fits width first and falls back to height. If ASPECT is 1.5, bounds of 300 by 100 give h
        // = 200, which is too tall, so h becomes 100 and w becomes 150.
        var h = w / FlagSpecs.ASPECT
        if (h > bounds.height()) {
            h = bounds.height().toFloat()
            w = FlagSpecs.ASPECT * h
        }
        // Centring the fitted rectangle leaves equal empty margins on the side that did not limit
        // the size.
        val x0 = bounds.exactCenterX() - w / 2f
        val y0 = bounds.exactCenterY() - h / 2f

        // Без рамки фигуры рисуются прямо на холст.
        if (!spec.framed) {
            paintShapes(canvas, x0, y0, w, h, level, filter)
            return
        }

        // С рамкой фигуры кэшируются в битмап текущего размера и рисуются
        // скруглённым прямоугольником через шейдер.
        val iw = kotlin.math.max(1, w.roundToInt())
        val ih = kotlin.math.max(1, h.roundToInt())
        val cachedBitmap = cache
        var cachedShader = cacheShader
        if (cachedShader == null || cachedBitmap == null ||
            cachedBitmap.width != iw || cachedBitmap.height != ih) {
            val bmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888)
            // The cache is painted at full alpha with no filter, so framePaint can apply the
            // current level and filter without a repaint.
            paintShapes(Canvas(bmp), 0f, 0f, iw.toFloat(), ih.toFloat(), 255, null)
            cachedShader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            cache = bmp
            cacheShader = cachedShader
        }

        box.set(x0, y0, x0 + w, y0 + h)
        // Corner radius is 14% of the flag height, so a height of 100 gives 14.
        val corner = h * 0.14f
        // Scales the integer-sized bitmap to the fractional fitted size and then moves it to the
        // flag origin, e.g. w = 150.4 with iw = 150 gives a scale of about 1.003.
        shaderMatrix.setScale(w / iw, h / ih)
        shaderMatrix.postTranslate(x0, y0)
        cachedShader.setLocalMatrix(shaderMatrix)
        framePaint.shader = cachedShader
        framePaint.alpha = level
        framePaint.colorFilter = filter
        canvas.drawRoundRect(box, corner, corner, framePaint)

        // Тонкая полупрозрачная обводка по краю полотна.
        edgePaint.strokeWidth = kotlin.math.max(1f, density * 0.75f)
        // Scales the edge's base alpha of 0x33 by the drawable level: 255 keeps 51, and 128 gives
        // 25.
        edgePaint.alpha = level * 0x33 / 0xFF
        val half = edgePaint.strokeWidth / 2f
        // Insetting by half the stroke keeps the outline inside the frame, and the corner is
        // shrunk by the same amount so it follows the frame curve.
        box.inset(half, half)
        canvas.drawRoundRect(box, corner - half, corner - half, edgePaint)
    }

    /**
     * Рисует фигуры флага в прямоугольнике (x0, y0, w, h); координаты фигур
     * заданы долями ширины и высоты, размеры — долями высоты.
     */
    private fun paintShapes(canvas: Canvas, x0: Float, y0: Float, w: Float, h: Float, level: Int, filter: ColorFilter?) {
        val paint = shapePaint
        for (shape in spec.shapes) {
            // Resetting clears the shader, stroke style, width, join and cap left over from the
            // previous shape.
            paint.reset()
            val isRect = shape is FlagShape.Rect
            paint.isAntiAlias = !isRect
            paint.style = Paint.Style.FILL
            paint.color = shape.color
            // Multiplies the shape colour's own alpha by the level, e.g. colour alpha 200 at level
            // 128 becomes 100.
            if (level < 255) {
                paint.alpha = paint.alpha * level / 255
            }
            paint.colorFilter = filter
            when (shape) {
                is FlagShape.Rect -> canvas.drawRect(
                    x0 + shape.left * w,
                    y0 + shape.top * h,
                    x0 + shape.right * w,
                    y0 + shape.bottom * h,
                    paint,
                )
                is FlagShape.Disc -> canvas.drawCircle(
                    x0 + shape.cx * w,
                    y0 + shape.cy * h,
                    shape.radiusH * h,
                    paint,
                )
                is FlagShape.Star -> {
                    path.reset()
                    val outer = shape.radiusH * h
                    // A star has twice as many vertices as points, alternating between the outer
                    // and inner radius. They start straight up at -π/2 and step π/points, so 5
                    // points give 10 vertices 36° apart.
                    val n = shape.points * 2
                    for (i in 0 until n) {
                        val r = (if (i % 2 == 0) outer else outer * shape.inner)
                        val a = -Math.PI / 2 + i * Math.PI / shape.points
                        val px = x0 + shape.cx * w + (r * cos(a)).toFloat()
                        val py = y0 + shape.cy * h + (r * sin(a)).toFloat()
                        if (i == 0) {
                            path.moveTo(px, py)
                        } else {
                            path.lineTo(px, py)
                        }
                    }
                    path.close()
                    canvas.drawPath(path, paint)
                }
                is FlagShape.Poly -> {
                    path.reset()
                    var i = 0
                    // xy holds flat x,y pairs; a trailing unpaired value is ignored.
                    while (i + 1 < shape.xy.size) {
                        val px = x0 + shape.xy[i] * w
                        val py = y0 + shape.xy[i + 1] * h
                        if (i == 0) {
                            path.moveTo(px, py)
                        } else {
                            path.lineTo(px, py)
                        }
                        i += 2
                    }
                    path.close()
                    // A positive strokeH outlines the polygon with mitred joins instead of filling
                    // it.
                    if (shape.strokeH > 0f) {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = shape.strokeH * h
                        paint.strokeJoin = Paint.Join.MITER
                    }
                    canvas.drawPath(path, paint)
                }
                is FlagShape.Line -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = shape.widthH * h
                    paint.strokeCap = Paint.Cap.ROUND
                    canvas.drawLine(
                        x0 + shape.x1 * w,
                        y0 + shape.y1 * h,
                        x0 + shape.x2 * w,
                        y0 + shape.y2 * h,
                        paint,
                    )
                }
                is FlagShape.Ring -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = shape.widthH * h
                    oval.set(
                        x0 + shape.cx * w - shape.rxH * h,
                        y0 + shape.cy * h - shape.ryH * h,
                        x0 + shape.cx * w + shape.rxH * h,
                        y0 + shape.cy * h + shape.ryH * h,
                    )
                    canvas.drawOval(oval, paint)
                }
                is FlagShape.Glow -> {
                    val rr = shape.radiusH * h
                    val gx = x0 + shape.cx * w
                    val gy = y0 + shape.cy * h
                    // The gradient centre is shifted up and left of the disc and spans 1.35 radii,
                    // running from color to edge. A new gradient is created on each paint.
                    paint.shader = RadialGradient(
                        gx - 0.3f * rr, gy - 0.35f * rr, rr * 1.35f,
                        shape.color, shape.edge, Shader.TileMode.CLAMP,
                    )
                    canvas.drawCircle(gx, gy, rr, paint)
                }
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        // Invalidates only when the level actually changes.
        if (level != alpha) {
            level = alpha
            invalidateSelf()
        }
    }

    override fun getAlpha(): Int = level

    override fun setColorFilter(colorFilter: ColorFilter?) {
        filter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
