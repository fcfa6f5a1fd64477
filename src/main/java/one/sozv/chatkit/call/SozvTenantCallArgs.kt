package one.sozv.chatkit.call

import one.sozv.chatkit.SozvChatAgent
import org.json.JSONObject

/**
 * Arguments of one tenant room call. [isCaller] follows [role] unless it is given explicitly.
 */
class SozvTenantCallArgs(
    val apiBaseUrl: String,
    val roomToken: String,
    val participantToken: String,
    /** "caller" or "callee". */
    val role: String = "caller",
    val isCaller: Boolean = role == "caller",
    val contactName: String = "",
    val photoUrl: String? = null,
    val isVideo: Boolean = false,
    val locale: String? = null,
    /** Null follows the default theme of the screen that reads it. */
    val isDarkTheme: Boolean? = null,
    val accentColor: Int? = null,
    val aiAnalysis: Boolean = false,
    val aiDetailsUrl: String? = null,
    val subtitle: String? = null,
    val agent: SozvChatAgent? = null,
    val callContext: SozvCallContext? = null,
    val transferId: String? = null,
) {
    val isAgent: Boolean get() = agent != null

    /** A changed [role] sets [isCaller] to match it unless [isCaller] is passed too. */
    fun copy(
        role: String = this.role,
        isCaller: Boolean = if (role == this.role) this.isCaller else role == "caller",
        contactName: String = this.contactName,
        locale: String? = this.locale,
        agent: SozvChatAgent? = this.agent,
    ): SozvTenantCallArgs = SozvTenantCallArgs(
        apiBaseUrl, roomToken, participantToken, role, isCaller, contactName, photoUrl, isVideo, locale,
        isDarkTheme, accentColor, aiAnalysis, aiDetailsUrl, subtitle, agent, callContext, transferId,
    )

    class Builder internal constructor(
        private val apiBaseUrl: String,
        private val roomToken: String,
        private val participantToken: String,
    ) {
        private var agent: SozvChatAgent? = null
        private var role = "caller"
        private var contactName = ""
        private var locale: String? = null
        private var isDarkTheme: Boolean? = null

        fun agent(agent: SozvChatAgent?) = apply { this.agent = agent }
        fun role(role: String) = apply { this.role = role }
        fun contactName(contactName: String) = apply { this.contactName = contactName }
        fun locale(locale: String?) = apply { this.locale = locale }
        fun isDarkTheme(isDarkTheme: Boolean?) = apply { this.isDarkTheme = isDarkTheme }

        fun build() = SozvTenantCallArgs(
            apiBaseUrl, roomToken, participantToken, role,
            contactName = contactName, locale = locale, isDarkTheme = isDarkTheme, agent = agent,
        )
    }

    companion object {
        @JvmStatic
        fun builder(apiBaseUrl: String, roomToken: String, participantToken: String) =
            Builder(apiBaseUrl, roomToken, participantToken)

        /**
         * Reads the camelCase keys named like the properties; the avatar may come as
         * `contactAvatarUrl`. Null when apiBaseUrl, roomToken or participantToken is missing or blank.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): SozvTenantCallArgs? {
            fun text(key: String) = if (json.isNull(key)) null else json.optString(key).trim().ifEmpty { null }
            return SozvTenantCallArgs(
                apiBaseUrl = text("apiBaseUrl") ?: return null,
                roomToken = text("roomToken") ?: return null,
                participantToken = text("participantToken") ?: return null,
                role = text("role") ?: "caller",
                contactName = text("contactName").orEmpty(),
                photoUrl = text("photoUrl") ?: text("contactAvatarUrl"),
                isVideo = json.optBoolean("isVideo", false),
                locale = text("locale"),
                isDarkTheme = json.opt("isDarkTheme") as? Boolean,
                accentColor = when (val color = json.opt("accentColor")) {
                    is Number -> color.toInt()
                    else -> SozvChatAgent.parseColor(text("accentColor"))
                },
                aiAnalysis = json.optBoolean("aiAnalysis", false),
                aiDetailsUrl = text("aiDetailsUrl"),
                subtitle = text("subtitle"),
                agent = SozvChatAgent.fromJson(json.optJSONObject("agent")),
                callContext = SozvCallContext.fromJson(json.opt("callContext")),
                transferId = text("transferId"),
            )
        }

        /** [fromJson] over a map with the same keys, such as `SozvTenantDialing.displayMap`. */
        @JvmStatic
        fun fromMap(map: Map<String, Any?>): SozvTenantCallArgs? = fromJson(JSONObject(map))
    }
}
