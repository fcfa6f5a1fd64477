/*
 * Orders notification messages by their timeMs values, earliest first, for use wherever a
 * Comparator is expected.
 */
package one.sozv.chatkit

import java.util.Comparator

class SozvMessageNotificationSeedHistoryComparator : Comparator<SozvMessageNotification.Message> {
    /**
     * Equal timestamps compare as 0, so a stable sort keeps such messages in their incoming order.
     */
    override fun compare(
        left: SozvMessageNotification.Message,
        right: SozvMessageNotification.Message,
    ): Int = compareValues(left.timeMs, right.timeMs)
}
