package one.sozv.chatkit

/** Dictation result callback. */
interface SozvDictationListener {
    /** Transcript + duration of a finished dictation. */
    fun onDone(result: SozvDictationResult)

    /** User cancelled before or during listening. Default no-op. */
    fun onCancel() {}

    /**
     * Dictation could not run. Default routes through [onCancel] so hosts that never
     * implemented it don't leave their "cancel" UI stranded.
     */
    fun onUnavailable(reason: String) = onCancel()
}
