/*
 * Parses a call transfer from JSON and returns null when the object is null or from or to cannot
 * be read as text.
 */
package one.sozv.chatkit.call

import org.json.JSONObject

data class SozvGroupTransfer(
    val id: Int,
    val mode: String,
    val from: String,
    val to: String,
    val status: String,
    val held: List<String>
) {
    companion object {
        fun from(json: JSONObject?): SozvGroupTransfer? {
            if (json == null) return null
            val from = SozvGroupProtocol.text(json, "from") ?: return null
            val to = SozvGroupProtocol.text(json, "to") ?: return null
            // Missing fields take defaults: id 0, mode "consult", status "ringing"; held is built
            // from the optional "held" array.
            return SozvGroupTransfer(
                id = json.optInt("id", 0),
                mode = SozvGroupProtocol.text(json, "mode") ?: "consult",
                from = from,
                to = to,
                status = SozvGroupProtocol.text(json, "status") ?: "ringing",
                held = SozvGroupProtocol.strings(json.optJSONArray("held")),
            )
        }
    }
}
