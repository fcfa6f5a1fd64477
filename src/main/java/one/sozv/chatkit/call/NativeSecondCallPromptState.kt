/*
 * Holds the texts and add-to-call availability for a prompt shown when a second call arrives.
 */
package one.sozv.chatkit.call

internal data class NativeSecondCallPromptState(
    val promptId: String,
    val title: String,
    val message: String,
    val addTitle: String,
    val addDescription: String,
    val canAddToCall: Boolean,
    val separateTitle: String,
    val separateDescription: String,
    val cancelTitle: String,
)
