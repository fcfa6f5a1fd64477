package one.sozv.chatkit

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Tiny helpers for the day-separator rows in the message list.
 *
 * Labels for older days use a skeleton-style pattern (e.g. `dMMMM`) translated to a date
 * pattern via the [pattern] lookup you supply; when that lookup fails or yields a blank
 * pattern, a fixed pattern is used instead.
 */
internal object SozvChatDays {

    /** Present/yesterday use fixed wording; older days use a localized date label. */
    enum class Kind { TODAY, YESTERDAY, THIS_YEAR, OTHER_YEAR }

    /**
     * Stable day identity for [millis] in [zone]: `year * 1000 + dayOfYear`. Two timestamps share a
     * day iff their keys are equal (handles year rollovers; ignores time of day).
     */
    fun dayKey(millis: Long, zone: TimeZone = TimeZone.getDefault()): Int {
        val c = Calendar.getInstance(zone).apply { timeInMillis = millis }
        // A day-of-year value is at most 366, so multiplying the year by 1000 keeps keys from
        // different years apart. Day 60 of year Y becomes Y * 1000 + 60.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
    }

    /** Relative day bucket of [millis] versus [nowMillis]. */
    fun kind(millis: Long, nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): Kind {
        val day = dayKey(millis, zone)
        if (day == dayKey(nowMillis, zone)) return Kind.TODAY
        // Calendar arithmetic handles year rollover. Day 1 steps back to the previous year's last
        // day, whose key is built from that earlier year.
        val yesterday = Calendar.getInstance(zone).apply {
            timeInMillis = nowMillis
            add(Calendar.DAY_OF_YEAR, -1)
        }
        if (day == dayKey(yesterday.timeInMillis, zone)) return Kind.YESTERDAY
        val nowYear = Calendar.getInstance(zone).apply { timeInMillis = nowMillis }.get(Calendar.YEAR)
        // Integer division by 1000 recovers the year from the key.
        return if (day / 1000 == nowYear) Kind.THIS_YEAR else Kind.OTHER_YEAR
    }

    /**
     * Indices into [times] that start a new local day (the first dated item, and every item whose
     * local calendar date differs from the previous dated item's). A [times] entry that is `null`
     * doesn't start a new day: the previous day identity carries through it. An all-undated list
     * yields no separators.
     */
    fun separatorIndices(times: List<Long?>, zone: TimeZone = TimeZone.getDefault()): Set<Int> {
        val separators = mutableSetOf<Int>()
        var prevDay: Int? = null
        times.forEachIndexed { index, t ->
            if (t == null) return@forEachIndexed
            val day = dayKey(t, zone)
            // The null check marks the first dated entry even though there is no earlier day to
            // compare with.
            if (prevDay == null || day != prevDay) separators.add(index)
            // Undated entries return before this line, so prevDay skips over them unchanged.
            prevDay = day
        }
        return separators
    }

    /**
     * Label for the day containing [millis]. [pattern] resolves a skeleton (`SKELETON_DAY_MONTH` /
     * `SKELETON_DAY_MONTH_YEAR`) to a date pattern for [locale].
     */
    fun label(
        millis: Long,
        nowMillis: Long,
        locale: Locale,
        today: String,
        yesterday: String,
        zone: TimeZone = TimeZone.getDefault(),
        pattern: (Locale, String) -> String?,
    ): String = when (val k = kind(millis, nowMillis, zone)) {
        Kind.TODAY -> today
        Kind.YESTERDAY -> yesterday
        Kind.THIS_YEAR, Kind.OTHER_YEAR -> {
            val skeleton = if (k == Kind.OTHER_YEAR) SKELETON_DAY_MONTH_YEAR else SKELETON_DAY_MONTH
            // A lookup that throws is treated like one that returns null, and both fall back to
            // the fixed pattern.
            val resolved = runCatching { pattern(locale, skeleton) }.getOrNull()
            val usable = resolved?.takeIf { it.isNotBlank() }
                ?: (if (k == Kind.OTHER_YEAR) "d MMMM y" else "d MMMM")
            // The zone is applied to the formatter so the printed date agrees with the day bucket
            // computed in the same zone.
            SimpleDateFormat(usable, locale).apply { timeZone = zone }.format(Date(millis))
        }
    }

    /** Skeleton for a same-year day, e.g. "6 June". */
    const val SKELETON_DAY_MONTH = "dMMMM"

    /** Skeleton for an other-year day, e.g. "6 June 2022". */
    const val SKELETON_DAY_MONTH_YEAR = "dMMMMy"
}
