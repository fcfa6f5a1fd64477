/*
 * Defines ten end-of-call reasons; declaration order sets each constant's ordinal.
 */
package one.sozv.chatkit.call

/**
 * Why a call ended.
 */
enum class SozvCallEndReason {
    ENDED,
    REJECTED,
    MISSED,
    EXPIRED,
    REMOVED,
    FULL,
    FORBIDDEN,
    ADMISSION_REJECTED,
    BUSY,
    OTHER,
}
