/*
 * Draws a small map snippet: setSnippet stores the car point, the route endpoints that pass
 * hasCoordinates, a route path of at least two points and the colours, then invalidates. onDraw
 * projects every stored point with SozvSnippetMaps.worldX/worldY and picks the largest zoom at
 * which their bounding box fits inside padded bounds. It centres that box and paints the raster
 * tiles, starting fetches for any that are not cached yet. Over the tiles it draws the route (or a
 * dashed A-to-B line), the endpoint and car markers, and the attribution. One shared Paint serves
 * every shape, so each step sets the style, colour and effects it needs.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import kotlin.math.floor
import kotlin.math.min

/**
 * Map snippet: raster tiles (optionally dark-filtered) with point markers,
 * plus the route `path` polyline or a dashed line between the two points.
 */
internal class SnippetMapView(context: Context) : View(context) {

    private var car: SozvSnippet.MapPoint? = null
    private var pointA: SozvSnippet.Point? = null
    private var pointB: SozvSnippet.Point? = null
    /**
     * Pairs are (lat, lon); every reader destructures them in that order and projects lon to x and
     * lat to y.
     */
    private var road: List<Pair<Double, Double>>? = null // (lat, lon)
    /**
     * Only an upper bound: onDraw clamps it to 3..19 and lowers it until the points fit.
     */
    private var maxZoom = SozvSnippetMaps.DEFAULT_ZOOM
    private var accent = SozvSnippetView.DEFAULT_ACCENT
    private var onAccent = Color.WHITE
    private var dark = false
    private var markerIcon = "car"
    /**
     * Only car and the two endpoints count, so a route path alone never triggers drawing beyond
     * the background.
     */
    private var hasPoint = false

    private val roadPath = Path()
    private val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private val src = Rect()
    private val dst = RectF()

    private val density = resources.displayMetrics.density
    /**
     * Tile edge in pixels: 256 scaled by density and 0.62. At density 2 this is 256 × 2 × 0.62 =
     * 317.44 px.
     */
    private val tileSize = 256f * density * 0.62f

    fun setSnippet(
        sn: SozvSnippet,
        accent: Int,
        onAccent: Int,
        dark: Boolean,
        markerIcon: String,
    ) {
        car = sn.map
        // Endpoints failing hasCoordinates become null, so they are neither fitted nor drawn; the
        // later `!!` reads of lat and lon are only reached for points that passed this check.
        pointA = sn.route?.from?.takeIf { it.hasCoordinates }
        pointB = sn.route?.to?.takeIf { it.hasCoordinates }
        // A path with fewer than two points becomes null, and onDraw then falls back to the dashed
        // straight line.
        road = sn.route?.path?.takeIf { it.size >= 2 }
        maxZoom = sn.map?.zoom ?: SozvSnippetMaps.DEFAULT_ZOOM
        this.accent = accent
        this.onAccent = onAccent
        this.dark = dark
        this.markerIcon = markerIcon
        hasPoint = car != null || pointA != null || pointB != null
        // Clearing the filter matters because the same tilePaint is reused when the snippet
        // switches back to light mode.
        tilePaint.colorFilter = if (dark) darkFilter else null
        contentDescription = SozvSnippetStrings.t("ride_map")
        invalidate()
    }

    /**
     * Collects everything that must stay in frame, projected to world coordinates; onDraw uses
     * only their bounding box.
     */
    private fun worldPoints(): List<Pair<Double, Double>> {
        val pts = mutableListOf<Pair<Double, Double>>()
        car?.let { pts += SozvSnippetMaps.worldX(it.lon) to SozvSnippetMaps.worldY(it.lat) }
        pointA?.let { pts += SozvSnippetMaps.worldX(it.lon!!) to SozvSnippetMaps.worldY(it.lat!!) }
        pointB?.let { pts += SozvSnippetMaps.worldX(it.lon!!) to SozvSnippetMaps.worldY(it.lat!!) }
        road?.forEach { (lat, lon) ->
            pts += SozvSnippetMaps.worldX(lon) to SozvSnippetMaps.worldY(lat)
        }
        return pts
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawColor(Color.parseColor(if (dark) "#1B2026" else "#E6ECF3"))
        // When this returns only the background is drawn. Past it hasPoint guarantees at least one
        // entry, so minOf/maxOf never run on an empty list, which would throw.
        if (!hasPoint || w <= 0f || h <= 0f) return
        val pts = worldPoints()

        val minX = pts.minOf { it.first }; val maxX = pts.maxOf { it.first }
        val minY = pts.minOf { it.second }; val maxY = pts.maxOf { it.second }

        // Pick the largest zoom at which all points fit inside the padded view.
        val pad = min(44f * density, min(w, h) * 0.2f)
        // The loop steps down one zoom level while either span times 2^zoom × tileSize exceeds the
        // view minus padding on both sides. At zoom 3 it stops whether or not the points fit.
        var zoom = maxZoom.coerceIn(3, 19)
        while (zoom > 3) {
            val scale = (1 shl zoom) * tileSize
            if ((maxX - minX) * scale <= w - 2 * pad && (maxY - minY) * scale <= h - 2 * pad) break
            zoom -= 1
        }

        val n = 1 shl zoom
        val scale = tileSize * n
        // The origin is the world pixel at the view's top-left corner, chosen so the bounding box
        // centre lands at the view centre.
        val originX = (minX + maxX) / 2 * scale - w / 2
        val originY = (minY + maxY) / 2 * scale - h / 2

        val tx0 = floor(originX / tileSize).toInt()
        val tx1 = floor((originX + w) / tileSize).toInt()
        // Rows are clamped to 0..n-1 because they do not wrap, so space above or below the world
        // keeps the background colour. Columns are left unclamped here and wrapped below.
        val ty0 = floor(originY / tileSize).toInt().coerceAtLeast(0)
        val ty1 = floor((originY + h) / tileSize).toInt().coerceAtMost(n - 1)

        for (ty in ty0..ty1) {
            for (tx in tx0..tx1) {
                // Tiles wrap horizontally around the world.
                val wrappedX = ((tx % n) + n) % n
                val url = SozvSnippetMaps.tileUrl(zoom, wrappedX, ty)
                val bmp = SnippetImages.cached(url)
                // Placement uses the unwrapped tx, so repeated copies of the world sit side by
                // side.
                val l = (tx * tileSize - originX).toFloat()
                val t = (ty * tileSize - originY).toFloat()
                dst.set(l, t, l + tileSize, t + tileSize)
                if (bmp != null) {
                    src.set(0, 0, bmp.width, bmp.height)
                    canvas.drawBitmap(bmp, src, dst, tilePaint)
                } else {
                    // The missing tile leaves background this frame. The callback schedules
                    // another onDraw, which looks it up in the cache again.
                    SnippetImages.fetch(url, 512, SozvSnippetMaps.userAgent) { postInvalidateOnAnimation() }
                }
            }
        }

        // These convert lat and lon to view pixels using the same scale and origin as the tiles,
        // so overlays line up with them.
        fun sx(lon: Double) = (SozvSnippetMaps.worldX(lon) * scale - originX).toFloat()
        fun sy(lat: Double) = (SozvSnippetMaps.worldY(lat) * scale - originY).toFloat()

        // route
        road?.let { path ->
            roadPath.reset()
            path.forEachIndexed { i, (lat, lon) ->
                val x = sx(lon); val y = sy(lat)
                if (i == 0) roadPath.moveTo(x, y) else roadPath.lineTo(x, y)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            // Each line is stroked twice: first a wider translucent white casing, then a narrower
            // accent line on top.
            paint.color = ColorUtils.setAlphaComponent(Color.WHITE, if (dark) 70 else 200)
            paint.strokeWidth = 8f * density
            canvas.drawPath(roadPath, paint)
            paint.color = accent
            paint.strokeWidth = 5f * density
            canvas.drawPath(roadPath, paint)
        }

        // dashed straight line when there is no route path
        if (road == null && pointA != null && pointB != null) {
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            // The dash effect is set only here and cleared at the end of this block; otherwise
            // later shapes drawn with the shared paint would also be dashed.
            paint.pathEffect = DashPathEffect(floatArrayOf(7f * density, 7f * density), 0f)
            paint.color = ColorUtils.setAlphaComponent(Color.WHITE, if (dark) 70 else 200)
            paint.strokeWidth = 8f * density
            canvas.drawLine(sx(pointA!!.lon!!), sy(pointA!!.lat!!), sx(pointB!!.lon!!), sy(pointB!!.lat!!), paint)
            paint.color = accent
            paint.strokeWidth = 5f * density
            canvas.drawLine(sx(pointA!!.lon!!), sy(pointA!!.lat!!), sx(pointB!!.lon!!), sy(pointB!!.lat!!), paint)
            paint.pathEffect = null
        }

        pointA?.let { drawPointA(canvas, sx(it.lon!!), sy(it.lat!!)) }
        pointB?.let { drawPointB(canvas, sx(it.lon!!), sy(it.lat!!)) }
        // The car marker is drawn after A and B, so it covers them where they overlap.
        car?.let { drawMarker(canvas, (SozvSnippetMaps.worldX(it.lon) * scale - originX).toFloat(), (SozvSnippetMaps.worldY(it.lat) * scale - originY).toFloat()) }

        drawAttribution(canvas, h)
    }

    private fun drawPointA(canvas: Canvas, x: Float, y: Float) {
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        // B uses rounded squares of the same 9 and 6.5 dp sizes, so the two endpoints differ by
        // shape as well as colour.
        canvas.drawCircle(x, y, 9f * density, paint)
        paint.color = SozvSnippetView.POINT_A
        canvas.drawCircle(x, y, 6.5f * density, paint)
    }

    private fun drawPointB(canvas: Canvas, x: Float, y: Float) {
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        val s = 9f * density
        canvas.drawRoundRect(x - s, y - s, x + s, y + s, 4f * density, 4f * density, paint)
        paint.color = SozvSnippetView.POINT_B
        val sb = 6.5f * density
        canvas.drawRoundRect(x - sb, y - sb, x + sb, y + sb, 3f * density, 3f * density, paint)
    }

    private fun drawMarker(canvas: Canvas, x: Float, y: Float) {
        paint.style = Paint.Style.FILL
        paint.color = ColorUtils.setAlphaComponent(accent, 56)
        canvas.drawCircle(x, y, 30f * density, paint)
        paint.color = Color.WHITE
        // The shadow is set only for the white disc and cleared right after, so the accent disc
        // and later shapes have none.
        paint.setShadowLayer(4f * density, 0f, 1f * density, ColorUtils.setAlphaComponent(Color.BLACK, 90))
        canvas.drawCircle(x, y, 19f * density, paint)
        paint.clearShadowLayer()
        paint.color = accent
        canvas.drawCircle(x, y, 16f * density, paint)
        // The drawable is mutated before tinting so the tint does not carry over to other users of
        // the same resource. The icon gets an 18 dp box centred on the marker.
        ContextCompat.getDrawable(context, SozvSnippetView.snippetIconRes(markerIcon))?.mutate()
            ?.let { d ->
                d.setTint(onAccent)
                val r = (9f * density).toInt()
                d.setBounds((x - r).toInt(), (y - r).toInt(), (x + r).toInt(), (y + r).toInt())
                d.draw(canvas)
            }
    }

    private fun drawAttribution(canvas: Canvas, h: Float) {
        // A blank attribution skips the badge entirely.
        val attr = SozvSnippetMaps.attribution.takeIf { it.isNotBlank() } ?: return
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics)
        textPaint.color = Color.parseColor(if (dark) "#D6DBE3" else "#33384A")
        val pad = 6f * density
        val padV = 3f * density
        val tw = textPaint.measureText(attr)
        val fm = textPaint.fontMetrics
        // Badge height is the text line height plus vertical padding; using th / 2 as the corner
        // radius gives a pill shape.
        val th = (fm.descent - fm.ascent) + 2 * padV
        val margin = 8f * density
        val left = margin
        val top = h - margin - th
        dst.set(left, top, left + tw + 2 * pad, h - margin)
        paint.style = Paint.Style.FILL
        paint.color = ColorUtils.setAlphaComponent(if (dark) Color.BLACK else Color.WHITE, if (dark) 150 else 205)
        canvas.drawRoundRect(dst, th / 2, th / 2, paint)
        // ascent is negative, so the baseline top + padV − ascent puts the text's top padV below
        // the badge top.
        canvas.drawText(attr, left + pad, top + padV - fm.ascent, textPaint)
    }

    private companion object {
        /**
         * The matrix first cuts saturation to 0.35, then inverts each channel with a gain of −0.82
         * and an offset. For red, out = 225 − 0.82 × in, so 255 maps to about 16 and 0 maps to
         * 225; alpha passes through unchanged.
         */
        val darkFilter: ColorMatrixColorFilter = run {
            val sat = ColorMatrix().apply { setSaturation(0.35f) }
            val m = 0.82f
            sat.postConcat(
                ColorMatrix(
                    floatArrayOf(
                        -m, 0f, 0f, 0f, 225f,
                        0f, -m, 0f, 0f, 228f,
                        0f, 0f, -m, 0f, 236f,
                        0f, 0f, 0f, 1f, 0f,
                    ),
                ),
            )
            ColorMatrixColorFilter(sat)
        }
    }
}
