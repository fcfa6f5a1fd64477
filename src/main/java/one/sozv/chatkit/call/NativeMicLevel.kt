package one.sozv.chatkit.call

import android.os.SystemClock

/**
 * Thread-safe holder for the native 16-bit PCM mic level.
 *
 * The capture path feeds each delivered buffer's normalized RMS level
 * (0.0–1.0) here; readers pull-and-reset it via [take], which returns
 * silence once nothing fresh has arrived.
 */
object NativeMicLevel {

    /** Pulled values older than this are ignored (capture stopped/gated). */
    private const val FRESH_MS = 1000L

    @Volatile private var peak: Double = 0.0
    @Volatile private var updatedAtMs: Long = 0L

    /** Capture-thread entry: fold one delivered buffer into the running peak. */
    fun onSamples(data: ByteArray?, audioFormat: Int) {
        // Fewer than two bytes hold no complete sample. Other encodings are not parsed.
        if (data == null || data.size < 2) return
        if (audioFormat != android.media.AudioFormat.ENCODING_PCM_16BIT) return

        var sumSquares = 0.0
        var samples = 0
        var i = 0
        // A trailing odd byte is skipped.
        while (i + 1 < data.size) {
            // Little-endian signed 16-bit sample.
            val sample = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xFF)).toShort()
            val normalized = sample.toDouble()
            sumSquares += normalized * normalized
            samples++
            i += 2
        }
        if (samples == 0) return

        // RMS over full scale: a steady amplitude of 16384 gives 0.5, and -32768 gives 1.0.
        val deviation = kotlin.math.sqrt(sumSquares / samples) / 32768.0
        val now = SystemClock.elapsedRealtime()
        // Buffers within 300 ms of the previous one keep the running max until
        // take() resets it; after a longer gap the level starts fresh.
        peak = if (now - updatedAtMs <= 300L) maxOf(peak, deviation) else deviation
        updatedAtMs = now
    }

    /**
     * Return the highest level captured since the last call and reset.
     * Returns 0.0 when the producer has not written anything recent.
     */
    fun take(): Double {
        val now = SystemClock.elapsedRealtime()
        if (now - updatedAtMs > FRESH_MS) return 0.0
        val value = peak
        // After the reset, the next take() reports only buffers that arrive later.
        peak = 0.0
        return value
    }
}
