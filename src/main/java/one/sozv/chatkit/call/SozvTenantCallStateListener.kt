package one.sozv.chatkit.call

/**
 * Подписка на состояние звонка по [SozvTenantCallObserver]. Можно регистрировать из
 * main или background потока.
 */
fun interface SozvTenantCallStateListener {
    /**
     * Called on the main thread; exceptions thrown here are caught and logged.
     */
    fun onCallState(state: SozvTenantCallState)
}
