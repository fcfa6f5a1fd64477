/*
 * Groups directory items under one title so they can be shown as a section.
 */
package one.sozv.chatkit.call

data class SozvGroupDirectorySection(
    val title: String,
    val items: List<SozvGroupDirectoryItem>,
)
