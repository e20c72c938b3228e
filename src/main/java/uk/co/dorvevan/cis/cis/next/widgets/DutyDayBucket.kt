package uk.co.dorvevan.cis.cis.next.widgets

/**
 * One bucket in the week chart.
 *
 * @param dayInitial Single uppercase letter for the day of the week (S, M, T, W, T, F, S).
 * @param count Number of upcoming duties falling on this calendar day.
 * @param isToday True for the bar that corresponds to today.
 */
data class DutyDayBucket(
    val dayInitial: String,
    val count: Int,
    val isToday: Boolean,
)
