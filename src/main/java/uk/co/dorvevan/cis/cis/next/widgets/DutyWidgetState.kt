package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto

/**
 * A duty widget shows either a duty list, marked when read from cache, or a logged-out state.
 */
sealed interface DutyWidgetState {
    /** Why there is nothing to draw; null once loaded. The week chart tests it. */
    val error: WidgetLoadError? get() = if (this is LoggedOut) WidgetLoadError.NotSignedIn else null
    /** The next seven days' duty counts, today first; empty when signed out. */
    val weekBuckets: List<DutyDayBucket> get() = if (this is Loaded) bucketNextSevenDays(duties) else emptyList()
    data class Loaded(val duties: List<UpcomingPatrolDutyDto>, val fromCache: Boolean) : DutyWidgetState
    object LoggedOut : DutyWidgetState
}
