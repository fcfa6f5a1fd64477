package one.sozv.chatkit.call

/**
 * Supplies the sections of the group-call directory for a room, query and
 * mode; the result is delivered through [callback].
 */
interface SozvGroupDirectoryProvider {
    /**
     * Nothing is returned; the sections arrive only through callback.
     */
    fun directory(
        roomToken: String?,
        query: String?,
        mode: SozvGroupDirectoryMode,
        callback: (List<SozvGroupDirectorySection>) -> Unit,
    )
}
