package one.sozv.chatkit.call

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Tiny QR-code generator. Pure ZXing rendered from a `BitMatrix` straight to a [Bitmap].
 */
internal object NativeRoomQr {
    /** A square black-on-white QR [Bitmap] of about [sizePx] pixels for [text], and `null` if the
     * payload can't be encoded. */
    fun render(text: String, sizePx: Int): Bitmap? = runCatching {
        // Margin 0 leaves no quiet zone. Size is only a hint, so a dense payload can yield a
        // larger matrix.
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 0
            )
        )
        val w = matrix.width
        val h = matrix.height
        // Row-major ARGB pixels: the pixel at (x, y) sits at index y * w + x.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }.getOrNull()
}
