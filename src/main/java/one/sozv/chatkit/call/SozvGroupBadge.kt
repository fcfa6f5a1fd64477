package one.sozv.chatkit.call

/** Group-call badge for a grouped call: summary and hold texts, participant
 *  initials and the button label. */
data class SozvGroupBadge(
    val summary: String?,
    val initials: List<String>,
    val holdText: String?,
    val buttonLabel: String,
)
