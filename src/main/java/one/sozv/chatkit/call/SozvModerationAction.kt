/*
 * Names moderation actions, each with the string sent on the wire.
 */
package one.sozv.chatkit.call

enum class SozvModerationAction(val wire: String) {
    MUTE("mute"),
    ALLOW("allow"),
    REMOVE("remove"),
    GIVE_FLOOR("give_floor"),
    RAISE_HAND("raise_hand"),
    LOWER_HAND("lower_hand");
}
