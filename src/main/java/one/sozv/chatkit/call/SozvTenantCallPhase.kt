package one.sozv.chatkit.call

// Стадия звонка со стороны самого клиента:
//   • idle  — звонка нет;
//   • calling — идёт установка;
//   • connected — разговор идёт;
//   • ended — звонок закончился.
enum class SozvTenantCallPhase {
    IDLE,
    CALLING,
    CONNECTED,
    /**
     * Reported whenever the room is inactive but was ever active; nothing resets it.
     */
    ENDED,
}
