/*
 * Draws a vertical on-screen ruler along the view's right edge in centimetres or inches, with two
 * draggable horizontal markers whose gap is shown as a length. Pixel spacing comes from the
 * display's vertical density: cmPixels is one millimetre and inchPixels is one sixteenth of an
 * inch, and both stay 0 in the layout editor, so the tick loops draw nothing there. Touch events
 * attach markers to pointer ids and move them; after each event updateScale recomputes unitValue
 * from the gap and updateArrows rebuilds the arrow paths, which onDraw then paints over the ticks.
 * onLayout resets the markers to a quarter and three quarters of the height.
 */
package net.dallatix.physicstoolboxsuitepro

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.abs
import util.formatted

class RulerViewNew : View {

    /**
     * Measured distance between the markers in the current unit, recomputed by updateScale.
     */
    private var unitValue = 0f
    private var topMarker = Marker()
    private var bottomMarker = Marker()

    private var rulerType = RulerType.CM

    enum class RulerType {
        INCH, CM
    }

    /**
     * Distance in pixels within which a touch grabs a marker, used by isNear.
     */
    private var touchSize = resources.getDimension(R.dimen.touch_size).toInt()
    /**
     * Running y position of the next tick, reset to 20 at the start of each scale draw; 20 is the
     * same margin that Marker.position clamps to.
     */
    private var scaleY = 20f
    private val minorTickLength = resources.getDimension(R.dimen.scale_line_1)
    private val mediumTickLength = resources.getDimension(R.dimen.scale_line_2)
    private val majorTickLength = resources.getDimension(R.dimen.scale_line_3)
    private val halfTickLength = resources.getDimension(R.dimen.scale_line_4)
    private val fullTickLength = resources.getDimension(R.dimen.scale_line_5)
    private val arrowSize = resources.getDimension(R.dimen.arrow_size)
    /**
     * X coordinate of the vertical line and arrows joining the two markers.
     */
    private val scaleX = resources.getDimension(R.dimen.scale_line_5)
    private val minimumArrowLength = resources.getDimension(R.dimen.minimum_arrow_length)

    private val topArrowPath = Path()
    private val bottomArrowPath = Path()
    private val accentPaint = createColorPaint(R.color.my_accent)
    private val whitePaint = createColorPaint(R.color.white)
    private val primaryDarkPaint = createColorPaint(R.color.my_primary_dark)
    private val strokePaint = createStrokePaint(2f)
    private val smallTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        textSize = resources.getDimension(R.dimen.txt_size)
        color = Color.WHITE
    }
    private val bigTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        textSize = resources.getDimension(R.dimen.txt_big_size)
        color = Color.WHITE
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val linePaint = createStrokePaint(0f)
    private var inchPixels = 0f
    private var cmPixels = 0f

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            // ydpi / 16 gives pixels per sixteenth inch; at 400 dpi each step is 25 px.
            inchPixels = resources.displayMetrics.ydpi / 16
            // ydpi / 25.4 gives pixels per millimetre; at 400 dpi each step is about 15.75 px.
            cmPixels = resources.displayMetrics.ydpi / 25.4f
        }
    }

    private fun updateScale() {
        val difference = abs(topMarker.position - bottomMarker.position)
        // The gap is first counted in ticks and then scaled up to the unit. For example, at 400
        // dpi a 315 px gap is 20 mm, which gives 2.0 cm; a 200 px gap is 8 sixteenths, which gives
        // 0.5 inch.
        unitValue = if (rulerType == RulerType.CM) difference / cmPixels / 10 else difference / inchPixels / 16
    }

    // The threshold is always the configured minimum arrow length; the argument is not used.
    private fun isMarkersClose(minimumArrowLength: Float): Boolean {
        return abs(topMarker.position - bottomMarker.position) <= this.minimumArrowLength
    }

    private fun drawCmScale(canvas: Canvas) {
        scaleY = 20f
        var index = 0
        var markerSize: Float
        // The cmPixels > 0 check stops an endless loop when cmPixels was never set, because scaleY
        // would then never advance.
        while (scaleY <= height - 20f && cmPixels > 0f) {
            markerSize = when {
                index % 10 == 0 -> majorTickLength
                index % 5 == 0 -> mediumTickLength
                else -> minorTickLength
            }
            canvas.drawLine(width.toFloat() - markerSize, scaleY, width.toFloat(), scaleY, linePaint)
            // Only whole centimetres are labelled: index 30 draws "3" beside a major tick.
            if (index % 10 == 0) drawRotatedText(
                canvas,
                (index / 10).toString(),
                width.toFloat() - majorTickLength - 20f,
                scaleY
            )
            scaleY += cmPixels
            index++
        }
    }

    private fun drawInchScale(canvas: Canvas) {
        scaleY = 20f
        var paint: Paint
        var markerSize: Float
        var index = 0
        // One tick per sixteenth inch, which sets the length and paint checked from the coarsest
        // case down; the check on inchPixels guards the loop as in drawCmScale.
        while (scaleY <= height - 20f && inchPixels > 0f) {
            paint = linePaint
            markerSize = when {
                index % 16 == 0 -> {
                    paint = strokePaint
                    drawRotatedText(
                        canvas,
                        (index / 16).toString(),
                        width.toFloat() - 20f - fullTickLength,
                        scaleY,
                        bigTextPaint
                    )
                    fullTickLength
                }
                index % 8 == 0 -> {
                    // Odd half inches get a label as a count of halves: index 8 gives "1/2" and
                    // index 24 gives "3/2".
                    drawRotatedText(
                        canvas,
                        (index / 8).toString() + "/2",
                        width.toFloat() - 20f - halfTickLength,
                        scaleY
                    )
                    halfTickLength
                }
                index % 4 == 0 -> majorTickLength
                index % 2 == 0 -> mediumTickLength
                else -> minorTickLength
            }
            canvas.drawLine(width.toFloat() - markerSize, scaleY, width.toFloat(), scaleY, paint)
            scaleY += inchPixels
            index++
        }
    }

    private fun drawRotatedText(canvas: Canvas, text: String, x: Float, y: Float, paint: TextPaint = smallTextPaint) {
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        val dY = bounds.height()
        val dX = (bounds.left + bounds.width()) / 2
        canvas.save()
        // Rotating 90 degrees about the text origin draws the string along the ruler; shifting the
        // origin by the text height and half the width keeps it clear of the pivot point.
        canvas.rotate(90f, x - dY, y - dX)
        canvas.drawText(text, x - dY, y - dX, paint)
        // Restoring the canvas stops the rotation from affecting the ticks and lines drawn
        // afterwards.
        canvas.restore()
    }

    private fun createStrokePaint(width: Float): Paint {
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.style = Paint.Style.STROKE
        textPaint.strokeWidth = width
        textPaint.color = Color.WHITE
        return textPaint
    }

    private fun createColorPaint(colorRes: Int): Paint {
        val lineSize = resources.getDimension(R.dimen.line_size)
        val linePaint = Paint()
        linePaint.style = Paint.Style.FILL
        linePaint.color = ContextCompat.getColor(context, colorRes)
        linePaint.strokeWidth = lineSize
        return linePaint
    }

    private fun getUnitLabel(rulerType: RulerType) = if (rulerType == RulerType.CM) context.getString(R.string.cm) else context.getString(R.string.inch)

    private fun isNear(y: Float, compare: Float): Boolean {
        return abs(y - compare) < touchSize
    }

    /**
     * Draws a notched arrowhead whose tip is at baseY; factor 1 puts the wings arrowSize below the
     * tip, so the arrow points up, and factor -1 puts them above, so it points down.
     */
    private fun buildArrow(baseX: Float, baseY: Float, isTop: Boolean) {
        val factor: Int
        val path: Path
        if (isTop) {
            path = topArrowPath
            factor = 1
        } else {
            path = bottomArrowPath
            factor = -1
        }
        path.reset()
        path.moveTo(baseX, baseY)
        path.lineTo(baseX - arrowSize * 0.3f, baseY + arrowSize * factor)
        path.lineTo(baseX, baseY + arrowSize * 0.5f * factor)
        path.lineTo(baseX + arrowSize * 0.3f, baseY + arrowSize * factor)
        path.close()
    }

    private fun updateArrows() {
        // When the markers are close, the arrows are flipped so they sit outside the gap and point
        // inward instead of overlapping inside it.
        if (isMarkersClose(2 * arrowSize)) {
            buildArrow(scaleX, topMarker.position, false)
            buildArrow(scaleX, bottomMarker.position, true)
        } else {
            buildArrow(scaleX, topMarker.position, true)
            buildArrow(scaleX, bottomMarker.position, false)
        }
    }

    public override fun onDraw(canvas: Canvas) {
        if (rulerType == RulerType.INCH) drawInchScale(canvas) else drawCmScale(canvas)
        val unit = unitValue.formatted() + getUnitLabel(rulerType)
        // A short gap has no room for rotated text, so the label moves to the bottom-left corner
        // and is drawn horizontally.
        if (isMarkersClose(minimumArrowLength)) {
            canvas.drawText(unit, 30f, height.toFloat() - 12f, smallTextPaint)
        } else {
            drawRotatedText(canvas, unit, scaleX - 20, (bottomMarker.position + topMarker.position) / 2)
        }
        canvas.drawLine(0f, topMarker.position, width.toFloat(), topMarker.position, topMarker.paint)
        canvas.drawLine(0f, bottomMarker.position, width.toFloat(), bottomMarker.position, bottomMarker.paint)
        canvas.drawPath(topArrowPath, whitePaint)
        canvas.drawPath(bottomArrowPath, whitePaint)
        canvas.drawLine(scaleX, topMarker.position, scaleX, bottomMarker.position, whitePaint)
    }

    private inner class Marker(var active: Boolean = false, var pointerId: Int = 0) {

        /**
         * Uses the dark colour while a finger holds the marker and the accent colour otherwise.
         */
        val paint: Paint get() = if (active) primaryDarkPaint else accentPaint

        var position = 0f
            set(value) {
                // Clamps the marker to the same 20 px margins the scale uses; on a 1000 px tall
                // view, 5 becomes 20 and 990 becomes 980.
                field = when {
                    value < 20f -> 20f
                    value > height - 20f -> height - 20f
                    else -> value
                }
            }

        fun release() {
            pointerId = 0
            active = false
        }

        fun attach(pointerId: Int) {
            this.pointerId = pointerId
            active = true
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Every layout pass moves the markers back to these default positions, discarding any
        // drag.
        topMarker.position = height / 4f
        bottomMarker.position = height * 3f / 4
        updateArrows()
        updateScale()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        val pointerId = event.getPointerId(index)
        val action = event.actionMasked

        when (action) {
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> {
                val eventY = event.getY(index)
                // When both markers are under the finger, the one with more room to move is taken:
                // in the upper half that is the bottom marker, which can move down, because the
                // MOVE clamps stop the markers from crossing.
                if (isNear(eventY, topMarker.position) && isNear(eventY, bottomMarker.position)) {
                    if (eventY < height / 2) {
                        bottomMarker.attach(pointerId)
                    } else {
                        topMarker.attach(pointerId)
                    }
                } else if (isNear(eventY, topMarker.position)) {
                    topMarker.attach(pointerId)
                } else if (isNear(eventY, bottomMarker.position)) {
                    bottomMarker.attach(pointerId)
                }
            }
            MotionEvent.ACTION_MOVE                    -> {
                // Each pointer in the event is matched to the marker it was attached to, so two
                // fingers can drag both markers at once.
                repeat(event.pointerCount) {
                    val y = event.getY(it)
                    if (topMarker.active && event.getPointerId(it) == topMarker.pointerId) {
                        // The top marker cannot pass below the bottom one, and the bottom marker
                        // cannot pass above the top one.
                        topMarker.position = if (y > bottomMarker.position) bottomMarker.position else y
                    }
                    if (bottomMarker.active && event.getPointerId(it) == bottomMarker.pointerId) {
                        bottomMarker.position = if (y < topMarker.position) topMarker.position else y
                    }
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Only the marker held by the lifted pointer is released; the active check stops a
                // released marker, whose pointer id is reset to 0, from matching pointer 0.
                if (topMarker.active && pointerId == topMarker.pointerId) topMarker.release()
                if (bottomMarker.active && pointerId == bottomMarker.pointerId) bottomMarker.release()
            }
        }

        // Every touch event, including ones that move nothing, recomputes the measurement and
        // arrows and then schedules a redraw; returning true keeps the gesture's later events
        // coming to this view.
        updateScale()
        updateArrows()
        postInvalidate()
        return true
    }

    fun setRulerType(type: RulerType) {
        this.rulerType = type
        // Converts the same pixel gap into the new unit; the scale and label are repainted on the
        // next draw.
        updateScale()
    }
}
