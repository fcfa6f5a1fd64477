package one.sozv.chatkit.voice

/** Runnable that runs the given block. */
internal class MainThreadRunnable(private val block: () -> Unit) : Runnable {
    /**
     * Runs the block on the calling thread; posting to main is the caller's job.
     */
    override fun run() = block()
}
