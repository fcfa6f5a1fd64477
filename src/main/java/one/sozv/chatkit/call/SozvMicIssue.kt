/*
 * Lists mic problems with their wire strings; only NO_PERMISSION and BLOCKED count as permission
 * issues.
 */
package one.sozv.chatkit.call

enum class SozvMicIssue(val wire: String) {
    NO_PERMISSION("permission"),
    BLOCKED("permission_blocked"),
    RECORD_ERROR("record_error"),
    SILENCED("silenced"),
    ;

    val isPermission: Boolean get() = this == NO_PERMISSION || this == BLOCKED
}
