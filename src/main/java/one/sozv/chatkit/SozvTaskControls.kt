package one.sozv.chatkit

/**
 * The call strip's task buttons: pause/resume and complete, each by task id.
 */
class SozvTaskControls(
    val onTogglePause: (taskId: String) -> Unit,
    val onComplete: (taskId: String) -> Unit,
)
