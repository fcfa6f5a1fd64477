/*
 * Holds immutable call-screen metadata whose defaults, all null, false or empty, describe a
 * non-group call with no moderation or hand-raising rights.
 */
package one.sozv.chatkit.call

/**
 * Changes are made with copy(), and equality compares all fields, including list contents.
 */
data class NativeCallScreenMetaState(
  val locale: String? = null,
  val isGroupCall: Boolean = false,
  val groupName: String? = null,
  val canModerate: Boolean = false,
  val canRaiseHand: Boolean = false,
  val selfHandRaised: Boolean = false,
  val selfModerationMuted: Boolean = false,
  val canPromoteToGroup: Boolean = false,
  val promotedGroupName: String? = null,
  val groupNameSuggestions: List<String> = emptyList(),
  val selfName: String? = null,
  val selfAvatarUrl: String? = null,
)
