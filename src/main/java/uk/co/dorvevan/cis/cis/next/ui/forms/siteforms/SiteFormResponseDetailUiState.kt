package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import uk.co.dorvevan.cis.cis.next.data.model.SiteFormResponseFullDetailDto

/**
 * UI state for [SiteFormResponseDetailScreen].
 */
internal data class SiteFormResponseDetailUiState(
    val status: SiteFormResponseDetailStatus = SiteFormResponseDetailStatus.LOADING,
    val response: SiteFormResponseFullDetailDto? = null,
    val errorMessage: String? = null,
)
