/*
 * Pairs SDP text with its type, offer or answer, and that type's wire name.
 */
package one.sozv.chatkit.call

data class SozvSessionDescription(
    val type: Type,
    val sdp: String,
) {
    enum class Type(val wire: String) { OFFER("offer"), ANSWER("answer") }
}
