package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto

/**
 * A duty widget shows either a duty list, marked when read from cache, or a logged-out state.
 */
internal sealed interface DutyWidgetState {
    data class Loaded(val duties: List<UpcomingPatrolDutyDto>, val fromCache: Boolean) : DutyWidgetState
    object LoggedOut : DutyWidgetState
}
