package one.sozv.chatkit.call

/**
 * State of a call's connection.
 */
enum class SozvCallStatus {
    /**
     * Declaration order fixes each value's ordinal and compareTo result; reordering changes both.
     */
    RECONNECTING,
    WAITING_PEER,
    WAITING_ADMISSION,
    ADMITTED,
    ACCEPTED,
    OTHER,
}
