/*
 * Hooks the call runtime uses to learn the local user, report media connectivity and settle glare.
 */
package one.sozv.chatkit.call

interface SozvCallRuntimeHooks {
    val localUserId: Long?

    fun onMediaConnectionChanged(connected: Boolean)

    fun shouldWinGlare(peerId: String): Boolean
}
