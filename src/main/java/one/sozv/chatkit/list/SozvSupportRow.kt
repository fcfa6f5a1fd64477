/*
 * Describes a support card with a title, an optional subtitle, an availability flag and one flag
 * per action. isEnabled maps each SozvSupportAction to its flag. Rows are built through builder(),
 * because the Builder constructor is internal. A builder starts with an empty title, no subtitle
 * and every flag true. build() copies the current values, so one builder can produce several rows.
 */
package one.sozv.chatkit.list

/** Карточка поддержки: чат, звонок, видеовызов. */
data class SozvSupportRow(
    val title: String,
    val subtitle: String?,
    val available: Boolean,
    val chat: Boolean,
    val call: Boolean,
    val video: Boolean,
) {
    /**
     * Whether [action] is enabled on this card.
     */
    internal fun isEnabled(action: SozvSupportAction): Boolean = when (action) {
        SozvSupportAction.CHAT -> chat
        SozvSupportAction.CALL -> call
        SozvSupportAction.VIDEO -> video
    }

    class Builder internal constructor() {
        private var title: String = ""
        private var subtitle: String? = null
        private var available: Boolean = true
        private var chat: Boolean = true
        private var call: Boolean = true
        private var video: Boolean = true

        /**
         * A null title is stored as an empty string, so a built row never has a null title.
         */
        fun title(value: String?) = apply { title = value.orEmpty() }
        fun subtitle(value: String?) = apply { subtitle = value }
        fun available(value: Boolean) = apply { available = value }
        fun chat(value: Boolean) = apply { chat = value }
        fun call(value: Boolean) = apply { call = value }
        fun video(value: Boolean) = apply { video = value }

        fun build(): SozvSupportRow =
            SozvSupportRow(title, subtitle, available, chat, call, video)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}
