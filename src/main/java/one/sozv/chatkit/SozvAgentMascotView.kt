/*
 * Shows an agent avatar as a square tile, clipped to the mascot's circle or rounded-square shape
 * and given an accent-colored border, or draws SozvAgentMascotDrawable when there is no bitmap. A
 * bitmap passed by the host wins over one from avatarUrl. The URL setter takes a bitmap from
 * SozvAgentAvatarLoader.cached at once, or else starts a load whose result is applied only while
 * that URL is still current. Shape and accent live in the drawable, so avatar and mascot share
 * them, and Builder applies its collected settings through the same setters.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils

class SozvAgentMascotView : View {
        constructor(context: Context) : super(context)

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

        /**
         * Requested side in dp; negative values clamp to 0 and trigger a new measure pass.
         */
        var sizeDp: Float = DEFAULT_SIZE_DP
            set(value) {
                if (value == field) {
                    return
                }
                field = value.coerceAtLeast(0f)
                requestLayout()
            }

        var shape: Int
            get() = mascot.shape
            set(value) {
                // Unknown shapes fall back to a circle.
                mascot.shape = if (value == SozvAgentMascotShape.ROUNDED_SQUARE) value else SozvAgentMascotShape.CIRCLE
            }

        /**
         * Whitespace-only URLs become null, and the comparison uses the trimmed value, so setting
         * the same URL again does nothing. On a cache miss avatarBitmap is cleared, so the mascot
         * shows until the load callback supplies a bitmap.
         */
        var avatarUrl: String? = null
            set(url) {
                val normalized = url?.trim()?.takeIf { it.isNotEmpty() }
                if (normalized == field) {
                    return
                }
                field = normalized
                avatarBitmap = normalized?.let { SozvAgentAvatarLoader.cached(it) }
                if (normalized != null && avatarBitmap == null) {
                    SozvAgentAvatarLoader.load(context, normalized) { bitmap ->
                        // Ignore results for a URL that has since been replaced.
                        if (avatarUrl == normalized) {
                            avatarBitmap = bitmap
                            invalidate()
                        }
                    }
                }
                invalidate()
            }

        /**
         * Compared by identity; a non-null host bitmap overrides the URL avatar, and passing null
         * falls back to that avatar or to the mascot.
         */
        fun setAvatarBitmap(bitmap: Bitmap?) {
            if (bitmap === hostBitmap) {
                return
            }
            hostBitmap = bitmap
            invalidate()
        }

        val showsAvatar: Boolean get() = (hostBitmap ?: avatarBitmap) != null

        /**
         * Stored in the drawable, which the avatar border also reads, so one accent covers both
         * renderings.
         */
        var accentColor: Int
            get() = mascot.accent
            set(value) {
                mascot.accent = value
            }

        /**
         * Blank or unparseable hex resets the accent to the default rather than keeping the
         * current one.
         */
        fun setAccentColor(hex: String?) {
            accentColor = parseColor(hex) ?: SozvAgentMascotMetrics.DEFAULT_ACCENT
        }

        /**
         * A null agent resets the accent and clears the URL but leaves any host bitmap in place.
         */
        fun setAgent(agent: SozvChatAgent?) {
            accentColor = agent?.accentColor ?: SozvAgentMascotMetrics.DEFAULT_ACCENT
            avatarUrl = agent?.avatarUrl
        }

        private val mascot = SozvAgentMascotDrawable(context, SozvAgentMascotMetrics.DEFAULT_ACCENT)
        private var hostBitmap: Bitmap? = null
        private var avatarBitmap: Bitmap? = null
        private val avatarPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG)
        private val avatarBorder =
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { style = android.graphics.Paint.Style.STROKE }
        private val avatarRect = android.graphics.RectF()
        private val avatarMatrix = android.graphics.Matrix()

        /**
         * Registering as callback lets the drawable's invalidateSelf redraw this view, and
         * verifyDrawable below accepts it. The view is hidden from accessibility services.
         */
        init {
            mascot.callback = this
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Converts dp to px, rounded to the nearest pixel: 34 dp at density 1.5 gives 51 px.
            // resolveSize then honors the parent's exact or at-most limit.
            val px = (sizeDp * resources.displayMetrics.density + 0.5f).toInt()
            setMeasuredDimension(resolveSize(px, widthMeasureSpec), resolveSize(px, heightMeasureSpec))
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            mascot.setBounds(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val bitmap = hostBitmap ?: avatarBitmap
            if (bitmap == null) {
                mascot.draw(canvas)
                return
            }

            val contentWidth = (width - paddingLeft - paddingRight).toFloat()
            val contentHeight = (height - paddingTop - paddingBottom).toFloat()
            val side = minOf(contentWidth, contentHeight)
            if (side <= 0f) {
                return
            }
            // Metrics are rebuilt on each draw with the drawable's shape and the current side, so
            // the corner radius and border width match the mascot.
            val metrics = SozvAgentMascotMetrics(side, mascot.shape, resources.displayMetrics.density)
            val left = paddingLeft + (contentWidth - side) / 2f
            val top = paddingTop + (contentHeight - side) / 2f
            avatarRect.set(left, top, left + side, top + side)

            // Center-crop the bitmap into the square tile.
            val scale = maxOf(side / bitmap.width, side / bitmap.height)
            // Example: a 100 px tile and a 200x100 bitmap give scale max(0.5, 1) = 1 and an x
            // offset of (100 - 200) / 2 = -50, which crops 50 px from each side.
            avatarMatrix.setScale(scale, scale)
            avatarMatrix.postTranslate(left + (side - bitmap.width * scale) / 2f, top + (side - bitmap.height * scale) / 2f)
            avatarPaint.shader = android.graphics.BitmapShader(bitmap, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP)
                .apply { setLocalMatrix(avatarMatrix) }
            canvas.drawRoundRect(avatarRect, metrics.cornerRadius, metrics.cornerRadius, avatarPaint)

            avatarBorder.color = ColorUtils.setAlphaComponent(
                mascot.accent,
                SozvAgentMascotMetrics.BORDER_ALPHA,
            )
            avatarBorder.strokeWidth = metrics.borderWidth
            val inset = metrics.borderWidth / 2f
            // Inset by half the border width so the stroke stays inside the avatar; set on the
            // next draw restores avatarRect.
            avatarRect.inset(inset, inset)
            val strokeRadius = (metrics.cornerRadius - inset).coerceAtLeast(0f)
            canvas.drawRoundRect(avatarRect, strokeRadius, strokeRadius, avatarBorder)
        }

        override fun verifyDrawable(who: android.graphics.drawable.Drawable): Boolean {
            return who === mascot || super.verifyDrawable(who)
        }

        /**
         * build applies the settings in a fixed order through the view's setters, so shape
         * normalization, URL trimming and loading all run; agent and avatarUrl write the same
         * field, so the later call wins.
         */
        class Builder(private val context: Context) {
                private var sizeDp = DEFAULT_SIZE_DP
                private var accent = SozvAgentMascotMetrics.DEFAULT_ACCENT
                private var shape = SozvAgentMascotShape.CIRCLE
                private var avatarUrl: String? = null
                private var avatarBitmap: Bitmap? = null

                fun sizeDp(value: Float) = apply { sizeDp = value }

                fun accentColor(value: Int) = apply { accent = value }

                fun accentColor(hex: String?) = apply { accent = parseColor(hex) ?: SozvAgentMascotMetrics.DEFAULT_ACCENT }

                fun agent(value: SozvChatAgent?) =
                    apply {
                        accent = value?.accentColor ?: SozvAgentMascotMetrics.DEFAULT_ACCENT
                        avatarUrl = value?.avatarUrl
                    }

                fun shape(value: Int) = apply { shape = value }

                fun avatarUrl(value: String?) = apply { avatarUrl = value }

                fun avatarBitmap(value: Bitmap?) = apply { avatarBitmap = value }

                fun build(): SozvAgentMascotView =
                    SozvAgentMascotView(context).also { view ->
                        view.sizeDp = sizeDp
                        view.accentColor = accent
                        view.shape = shape
                        view.avatarUrl = avatarUrl
                        view.setAvatarBitmap(avatarBitmap)
                    }
            }

        companion object {
            const val DEFAULT_SIZE_DP = 34f

            /**
             * Trims the input, adds a missing leading #, and returns null for blank input or for
             * strings Color.parseColor rejects with IllegalArgumentException; for example,
             * "FF8800" parses as "#FF8800".
             */
            internal fun parseColor(hex: String?): Int? {
                val value = hex?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                return try {
                    Color.parseColor(if (value.startsWith("#")) value else "#$value")
                } catch (error: IllegalArgumentException) {
                    null
                }
            }
        }
    }
