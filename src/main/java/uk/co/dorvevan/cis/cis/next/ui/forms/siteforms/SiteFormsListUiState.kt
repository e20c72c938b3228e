/*
 * Immutable screen state for the paged, searchable site-forms list, replaced whole on each update.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import uk.co.dorvevan.cis.cis.next.data.model.SiteFormListItemDto

data class SiteFormsListUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val forms: List<SiteFormListItemDto> = emptyList(),
    val errorMessage: String? = null,
    val searchQuery: String = "",
    val page: Int = 0,
    val totalCount: Int = 0,
) {
    /**
     * Ceiling division with a floor of one page, so totalCount 21 at page size 10 gives (21 + 9) /
     * 10 = 3 pages.
     */
    val totalPages: Int
        get() = if (totalCount == 0) 1 else (totalCount + SITE_FORMS_PAGE_SIZE - 1) / SITE_FORMS_PAGE_SIZE
}
