/*
 * Holds one ICE server entry: its URLs plus an optional username and credential.
 */
package one.sozv.chatkit.call

data class SozvIceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
