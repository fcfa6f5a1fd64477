package one.sozv.chatkit.list

import android.view.View

/**
 * Позволяет клиенту изменить вид строки карточки поддержки.
 */
fun interface SozvSupportRowDecorator {
    /**
     * Adjust [row] for [support].
     */
    fun decorate(row: View, support: SozvSupportRow)
}
