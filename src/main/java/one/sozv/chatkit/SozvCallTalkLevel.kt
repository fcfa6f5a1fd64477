/*
 * Immutable data pair of two Double levels, named them and me.
 */
package one.sozv.chatkit

data class SozvCallTalkLevel(val them: Double, val me: Double)
