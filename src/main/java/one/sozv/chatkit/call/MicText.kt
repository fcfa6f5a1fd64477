/*
 * Pairs each microphone-access message or action label with its English text, stored in en.
 */
package one.sozv.chatkit.call

enum class MicText(val en: String) {
    NO_ACCESS("No microphone access — the other person can't hear you"),
    UNAVAILABLE("The microphone isn't working — the other person can't hear you"),
    PEER_NO_ACCESS("The other person has no microphone access — you can't hear them"),
    ALLOW("Allow"),
    RETRY("Retry"),
    SETTINGS("Settings"),
    SETTINGS_PATH("In Settings: Permissions → Microphone"),
}
