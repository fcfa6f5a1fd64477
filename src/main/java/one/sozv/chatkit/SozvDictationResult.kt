package one.sozv.chatkit

/** Dictation result: transcript + recording duration. */
class SozvDictationResult(
    /** Transcribed text, possibly empty or blank. */
    val text: String,
    /** Recording duration in milliseconds. */
    val durationMs: Long,
)
