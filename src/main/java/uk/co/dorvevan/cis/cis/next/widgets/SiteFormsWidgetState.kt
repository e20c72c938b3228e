package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.data.model.SiteFormListItemDto

/**
 * Presentation state for the site forms list widget: either the loaded list
 * (flagged by [Loaded.fromCache] when served from the local cache) or logged out.
 */
internal sealed interface SiteFormsWidgetState {
    /**
     * forms may be empty, including after a failed fetch with no usable cache.
     */
    data class Loaded(
        val forms: List<SiteFormListItemDto>,
        val fromCache: Boolean,
    ) : SiteFormsWidgetState
    /**
     * Returned when there is no stored session.
     */
    object LoggedOut : SiteFormsWidgetState
}
