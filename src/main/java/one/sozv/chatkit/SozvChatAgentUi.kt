package one.sozv.chatkit

/** Скрыта ли строка ленты: скрыта для агента или это системная строка ожидания. */
fun isHiddenFeedLine(
    agentHidden: Boolean,
    metadataKind: String?,
): Boolean = agentHidden || isTenantWaitingSystemKind(metadataKind)

/** Системные строки приветствия и ожидания. */
fun isTenantWaitingSystemKind(kind: String?): Boolean =
    kind == "system_welcome" || kind == "system_waiting"
