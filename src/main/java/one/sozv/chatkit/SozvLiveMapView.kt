/*
 * Draws an interactive map inside a custom view. It shows tiles, a destination pin, a dashed route
 * line, people's avatars and an attribution line. update() stores the data and refits the
 * viewport. fit() picks a zoom and center that frame every person and the destination. Touch drags
 * then pan the map and set userMoved, which stops automatic refits until recenter() is called.
 * onDraw converts the center and zoom into a pixel origin and paints in layers from back to front.
 * Missing tiles are requested asynchronously and trigger a redraw when they arrive.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max

/**
 * Slippy-map canvas for the live snippet: raster tiles (cached or fetched via
 * SnippetImages), the destination, a dashed route line and people's avatars;
 * dragging pans the map.
 */
class SozvLiveMapView(
    context: Context,
) : View(context) {

    private var people: List<SozvLivePerson> = emptyList()
    /**
     * Coordinate pairs are (lat, lon): points() and toScreen read first as latitude and second as
     * longitude.
     */
    private var dest: Pair<Double, Double>? = null
    private var routeFrom: Pair<Double, Double>? = null
    private var accent: Int = Color.parseColor("#9B51F2")
    private var dark = false

    /**
     * centerX and centerY are in the units of SozvSnippetMaps.worldX and worldY. Multiplying them
     * by 256 * 2^zoom gives pixels, as in fit(), onTouchEvent and onDraw.
     */
    private var zoom = 15
    private var centerX = 0.5
    private var centerY = 0.5
    /**
     * Set by any drag. While true, update() and onSizeChanged() stop refitting, so the user's pan
     * is kept until recenter().
     */
    private var userMoved = false
    private var lastX = 0f
    private var lastY = 0f

    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = dp(5f)
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
    }

    fun update(
        people: List<SozvLivePerson>,
        dest: Pair<Double, Double>?,
        routeFrom: Pair<Double, Double>?,
        accent: Int,
        dark: Boolean,
    ) {
        this.people = people
        this.dest = dest
        this.routeFrom = routeFrom
        this.accent = accent
        this.dark = dark
        tilePaint.colorFilter = if (dark) darkFilter else null
        // If the view has never been fitted, this fits it even after a pan. fit() leaves fitted
        // false when there are no points or the view has zero size, so later calls retry.
        if (!fitted || !userMoved) fit()
        invalidate()
    }

    /**
     * Becomes true only after fit() gets past its early return.
     */
    private var fitted = false

    fun recenter() {
        userMoved = false
        fit()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!userMoved) fit()
    }

    /** Space reserved at the top of the view so the fitted content isn't
     *  hidden behind it. */
    var topInsetPx = 0f

    private fun points(): List<Pair<Double, Double>> =
        people.map { it.lat to it.lon } + listOfNotNull(dest)

    /** Fit zoom so every point has ~70 dp of margin around the non-obscured
     *  area, and center on their bounding box. */
    private fun fit() {
        val pts = points()
        // Without this early return, min() and max() would throw on an empty list, and a zero size
        // would yield meaningless zooms.
        if (pts.isEmpty() || width == 0 || height == 0) return
        fitted = true
        val wxs = pts.map { SozvSnippetMaps.worldX(it.second) }
        val wys = pts.map { SozvSnippetMaps.worldY(it.first) }
        centerX = (wxs.min() + wxs.max()) / 2
        val visibleH = height - topInsetPx
        centerY = (wys.min() + wys.max()) / 2
        val padding = dp(70f)
        // The loop tries zooms from 17 down and keeps the first where the bounding box fits inside
        // the padded area. If none fits, z ends at 3. For example, a box 0.001 wide needs 524 px
        // at z=11 and 262 px at z=10. With 800 px of usable width, z=11 is chosen.
        var z = 17
        while (z > 3) {
            val scale = 256.0 * (1 shl z)
            val w = (wxs.max() - wxs.min()) * scale
            val h = (wys.max() - wys.min()) * scale
            if (w <= width - padding * 2 && h <= visibleH - padding * 2) break
            z--
        }
        zoom = z
        // Shift so the fitted content centers in the unobscured band below
        // the top inset.
        centerY -= (topInsetPx / 2) / (256.0 * (1 shl z))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                // Stops a scrolling parent from taking over the gesture, so horizontal and
                // vertical drags both pan the map.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val scale = 256.0 * (1 shl zoom)
                // Pixel deltas are divided by the current scale to get world deltas. They are
                // subtracted so the map follows the finger.
                centerX -= (event.x - lastX) / scale
                centerY -= (event.y - lastY) / scale
                lastX = event.x
                lastY = event.y
                userMoved = true
                invalidate()
            }
        }
        // Returning true for every action keeps the MOVE events coming after DOWN.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor(if (dark) "#1C1F26" else "#ECEFF3"))
        val scale = 256.0 * (1 shl zoom)
        // originX and originY are the world-pixel coordinates of the view's top-left corner.
        val originX = centerX * scale - width / 2.0
        val originY = centerY * scale - height / 2.0

        // tx0..tx1 and ty0..ty1 are inclusive ranges that cover every tile touching the view,
        // including partial ones at the edges.
        val tx0 = floor(originX / 256).toInt()
        val ty0 = floor(originY / 256).toInt()
        val tx1 = floor((originX + width) / 256).toInt()
        val ty1 = floor((originY + height) / 256).toInt()
        val n = 1 shl zoom
        val dst = Rect()
        for (tx in tx0..tx1) {
            for (ty in ty0..ty1) {
                // Rows past the top or bottom of the world are skipped, leaving the background
                // color. Only columns wrap.
                if (ty !in 0 until n) continue
                // This wraps negative columns too: tx=-1 with n=4 gives ((-1)+4)%4 = 3. The
                // destination rect still uses the unwrapped tx, so the tile lands at its own
                // screen position.
                val wrappedX = ((tx % n) + n) % n
                val url = SozvSnippetMaps.tileUrl(zoom, wrappedX, ty)
                dst.set(
                    (tx * 256 - originX).toInt(),
                    (ty * 256 - originY).toInt(),
                    (tx * 256 - originX).toInt() + 256,
                    (ty * 256 - originY).toInt() + 256,
                )
                val bmp = SnippetImages.cached(url)
                if (bmp != null) {
                    canvas.drawBitmap(bmp, null, dst, tilePaint)
                } else {
                    // Uncached tiles are requested. When the fetch completes, the callback
                    // schedules another draw, which can then find the tile through cached().
                    SnippetImages.fetch(url, 512, SozvSnippetMaps.userAgent) {
                        postInvalidateOnAnimation()
                    }
                }
            }
        }

        // This local function captures this frame's scale and origin, so it matches the tile
        // placement exactly.
        fun toScreen(lat: Double, lon: Double): Pair<Float, Float> =
            (SozvSnippetMaps.worldX(lon) * scale - originX).toFloat() to
                (SozvSnippetMaps.worldY(lat) * scale - originY).toFloat()

        // Dashed line from the route start to the destination.
        val rf = routeFrom
        val d = dest
        if (rf != null && d != null) {
            val (ax, ay) = toScreen(rf.first, rf.second)
            val (bx, by) = toScreen(d.first, d.second)
            linePaint.color = accent
            linePaint.pathEffect = DashPathEffect(floatArrayOf(dp(10f), dp(8f)), 0f)
            canvas.drawLine(ax, ay, bx, by, linePaint)
        }
        // The pin is drawn whenever a destination exists, even with no routeFrom. It is three
        // stacked circles: a white rim, an accent ring and a white center.
        d?.let { (lat, lon) ->
            val (px, py) = toScreen(lat, lon)
            markerPaint.color = Color.WHITE
            canvas.drawCircle(px, py, dp(13f), markerPaint)
            markerPaint.color = accent
            canvas.drawCircle(px, py, dp(10f), markerPaint)
            markerPaint.color = Color.WHITE
            canvas.drawCircle(px, py, dp(3.5f), markerPaint)
        }

        // People avatars last so they sit on top; "self" is drawn first.
        val size = dp(46f)
        // sortedBy is stable, so everyone other than "self" keeps their list order and is painted
        // over the self avatar.
        people.sortedBy { if (it.id == "self") 0 else 1 }.forEach { person ->
            val (px, py) = toScreen(person.lat, person.lon)
            drawAvatar(canvas, person, px, py, size)
        }

        // Attribution.
        textPaint.textSize = dp(10f)
        textPaint.color = if (dark) Color.argb(170, 255, 255, 255) else Color.argb(170, 0, 0, 0)
        // Drawn last, so it sits at the bottom-left above the tiles and markers.
        canvas.drawText(SozvSnippetMaps.attribution, dp(8f), height - dp(8f), textPaint)
    }

    private fun drawAvatar(canvas: Canvas, person: SozvLivePerson, cx: Float, cy: Float, size: Float) {
        val r = size / 2
        markerPaint.color = Color.argb(70, 0, 0, 0)
        // This is a translucent shadow, 1 dp wider and shifted 2 dp down, under the white ring.
        canvas.drawCircle(cx, cy + dp(2f), r + dp(1f), markerPaint)
        markerPaint.color = Color.WHITE
        canvas.drawCircle(cx, cy, r, markerPaint)
        val inner = r - dp(3f)
        val photo = person.avatar
        if (photo != null) {
            // The circular clip is kept only between save and restoreToCount, so later drawing is
            // not clipped.
            val save = canvas.save()
            val clip = android.graphics.Path().apply {
                addCircle(cx, cy, inner, android.graphics.Path.Direction.CW)
            }
            canvas.clipPath(clip)
            // Taking the larger ratio center-crops the photo so it fills the circle. Example: a
            // 200×100 photo with inner = 20 gives max(0.2, 0.4) = 0.4, so it is drawn at 80×40 and
            // clipped.
            val scale = max(inner * 2 / photo.width, inner * 2 / photo.height)
            val w = photo.width * scale
            val h = photo.height * scale
            val dst = android.graphics.RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
            // Dark mode: keep avatars out of the map's dark filter.
            canvas.drawBitmap(photo, null, dst, (if (dark) null else tilePaint) ?: Paint(Paint.FILTER_BITMAP_FLAG))
            canvas.restoreToCount(save)
        } else {
            markerPaint.color = accent
            canvas.drawCircle(cx, cy, inner, markerPaint)
            textPaint.textSize = inner * 0.8f
            textPaint.color = Color.WHITE
            val initials = initialsOf(person.name)
            val tw = textPaint.measureText(initials)
            // Ascent is negative and descent positive. Shifting by half their sum places the
            // text's vertical center on cy.
            val baseline = cy - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2
            canvas.drawText(initials, cx - tw / 2, baseline, textPaint)
        }
    }

    private fun dp(v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    companion object {
        // The name is split on whitespace, empty tokens are dropped, and the first letters of up
        // to two words are uppercased. For example, "  mary jane ann " becomes "MJ". A blank name
        // yields "•".
        fun initialsOf(name: String): String =
            name.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
                .take(2).joinToString("") { it.take(1) }.uppercase(Locale.getDefault()).ifEmpty { "•" }

        /** Desaturating, inverting color filter applied to tiles in dark mode. */
        private val darkFilter = ColorMatrixColorFilter(
            ColorMatrix().apply {
                // Saturation is reduced first. The matrix below is then applied to the already
                // desaturated result.
                setSaturation(0.35f)
                postConcat(
                    ColorMatrix(
                        floatArrayOf(
                            -0.82f, 0f, 0f, 0f, 225f,
                            0f, -0.82f, 0f, 0f, 228f,
                            0f, 0f, -0.82f, 0f, 236f,
                            0f, 0f, 0f, 1f, 0f,
                        ),
                    ),
                )
            },
        )
    }
}
