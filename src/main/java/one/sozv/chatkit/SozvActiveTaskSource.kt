package one.sozv.chatkit

import android.content.Context

/**
 * Провайдер данных активной задачи для таб-бара.
 * Хост реализует, поэтому ChatKit не знает про таймер напрямую.
 */
interface SozvActiveTaskSource {

    /** Текущая задача, либо null, если задач нет. */
    fun current(): SozvActiveTask?

    /** Подписка на изменения активной задачи. */
    fun addListener(listener: (SozvActiveTask?) -> Unit)

    /** Снять подписку. */
    fun removeListener(listener: (SozvActiveTask?) -> Unit)

    /** Пауза ⇄ возобновление хостом. */
    fun togglePause(context: Context, taskId: String)

    /** Завершить задачу хостом. */
    fun complete(context: Context, taskId: String)
}
