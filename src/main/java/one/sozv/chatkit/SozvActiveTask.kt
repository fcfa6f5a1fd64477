package one.sozv.chatkit

/**
 * Активная задача для таб-бара и пилюли.
 */
data class SozvActiveTask(
    /** Идентификатор текущей задачи. */
    val taskId: String,
    /** Заголовок для пилюли/шторки. */
    val title: String,
    /** Накопленное время выполнения, секунды. */
    val elapsedSeconds: Int,
    /** Пауза ли сейчас. */
    val isPaused: Boolean,
    /** Нужен ли фотоотчёт. */
    val needsPhotoReport: Boolean = false
)
