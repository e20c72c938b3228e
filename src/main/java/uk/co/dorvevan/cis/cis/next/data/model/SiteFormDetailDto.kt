/*
 * Describes one site form from the API: its title, optional introductory note, site, three
 * behaviour flags and the questions to answer.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so questions may arrive as an empty list and siteId as zero; callers
 * should handle both.
 */
data class SiteFormDetailDto(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("introductoryNote")
    val introductoryNote: String? = null,
    @SerializedName("siteId")
    val siteId: Int = 0,
    @SerializedName("siteName")
    val siteName: String? = null,
    @SerializedName("emailToSiteManager")
    val emailToSiteManager: Boolean = false,
    @SerializedName("multipleOfficer")
    val multipleOfficer: Boolean = false,
    @SerializedName("anonymous")
    val anonymous: Boolean = false,
    @SerializedName("questions")
    val questions: List<SiteFormQuestionDto> = emptyList()
)
