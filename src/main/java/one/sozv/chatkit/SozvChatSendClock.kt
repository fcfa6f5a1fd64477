package one.sozv.chatkit

/** Планировщик: немедленный и отложенный запуск блоков; schedule возвращает отмену. */
interface SozvChatSendClock {
    fun post(block: () -> Unit)
    /**
     * Calling the returned function cancels the delayed block.
     */
    fun schedule(delayMs: Long, block: () -> Unit): () -> Unit
}
