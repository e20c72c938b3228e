package uk.co.dorvevan.cis.cis.next.widgets

import java.util.Calendar
import java.util.TimeZone

import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto

// day-of-week single-letter labels indexed by Java DAY_OF_WEEK - 1 where Calendar.SUNDAY = 1.
// Letters for T (Tuesday/Thursday) and S (Saturday/Sunday) collide.
private val DAY_INITIALS = arrayOf("S", "M", "T", "W", "T", "F", "S") // Sun-Sat

/**
 * Buckets [duties] by the next seven calendar days, starting from today's date in the
 * device's local timezone.
 *
 * Each duty's date string (first 10 chars of [uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto.dueAtUtc])
 * is parsed as an ISO-8601 date-only prefix; both that date and today's local date are turned
 * into UTC midnights and compared as whole-day deltas. Duties whose date can't be parsed are
 * skipped.
 *
 * The returned list always has exactly seven elements; index 0 is today. Zero-count days are
 * emitted so the bar chart has a consistent visual baseline regardless of duty density.
 */
fun bucketNextSevenDays(
    duties: List<UpcomingPatrolDutyDto>,
    nowMillis: Long = System.currentTimeMillis(),
): List<DutyDayBucket> {
    // Today's local date is rebuilt as a UTC midnight so it subtracts cleanly from duty dates. At
    // 00:30 local on 24 May, today is still 24 May, even where UTC is 23 May.
    val calendar = Calendar.getInstance() // device-local timezone
    calendar.timeInMillis = nowMillis
    val today = utcMidnight(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
    )

    val counts = IntArray(7)
    for (duty in duties) {
        // Parse YYYY-MM-DD for the date-only UTC identifier; ignore any time portion so a
        // late-evening UTC duty like "2026-05-24T23:45:00" still buckets under 2026-05-24.
        val dueDateMs = runCatching {
            val iso = duty.dueAtUtc
            // Short strings are skipped here. Non-numeric fields throw inside runCatching and are
            // skipped the same way.
            if (iso.length < 10) return@runCatching null
            utcMidnight(
                iso.substring(0, 4).toInt(),
                iso.substring(5, 7).toInt(),
                iso.substring(8, 10).toInt(),
            )
        }.getOrNull() ?: continue
        // Both values are UTC midnights, so the difference is a whole number of days. Today 24 May
        // and due 26 May gives 2. Past dates go negative and are dropped.
        val deltaDays = ((dueDateMs - today) / 86_400_000L).toInt()
        if (deltaDays in 0..6) counts[deltaDays]++
    }

    return (0..6).map { offset ->
        val cal = Calendar.getInstance()
        cal.timeInMillis = nowMillis
        // Day letters come from the same local calendar as today, so index 0 always labels today's
        // weekday.
        cal.add(Calendar.DAY_OF_YEAR, offset)
        DutyDayBucket(
            dayInitial = DAY_INITIALS[cal.get(Calendar.DAY_OF_WEEK) - 1],
            count = counts[offset],
            isToday = offset == 0,
        )
    }
}

/** Returns the epoch millis of midnight in UTC for the given calendar date. */
private fun utcMidnight(year: Int, month1Based: Int, day: Int): Long {
    val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // clear() drops the current time fields, so the result is exactly midnight.
    utcCal.clear()
    utcCal.set(year, month1Based - 1, day) // Calendar months are 0-indexed
    return utcCal.timeInMillis
}
