package one.sozv.chatkit.call

/**
 * Modes of the group-call directory; [wire] is the mode's wire name.
 */
enum class SozvGroupDirectoryMode(val wire: String) {
    /**
     * Wire names are separate from constant names; renaming a constant keeps its wire value.
     */
    ADD("add"),
    TRANSFER("transfer"),
}
