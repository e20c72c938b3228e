/*
 * Holds one submitted site form response as read from JSON: its form, site, submitter, start and
 * completion times, free-text details and the list of answers, each bound to the JSON key named in
 * its annotation.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also gives this class a no-argument constructor; keys
 * missing from the JSON then keep 0, null or an empty answer list.
 */
data class SiteFormResponseFullDetailDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("siteFormId") val siteFormId: Int = 0,
    @SerializedName("siteFormTitle") val siteFormTitle: String? = null,
    @SerializedName("siteId") val siteId: Int = 0,
    @SerializedName("siteName") val siteName: String? = null,
    @SerializedName("submittedByUserId") val submittedByUserId: Int? = null,
    @SerializedName("submittedByName") val submittedByName: String? = null,
    @SerializedName("startedOn") val startedOn: String? = null,
    @SerializedName("completedOn") val completedOn: String? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("branchName") val branchName: String? = null,
    @SerializedName("recordedSiteName") val recordedSiteName: String? = null,
    @SerializedName("officerNames") val officerNames: String? = null,
    @SerializedName("employeeName") val employeeName: String? = null,
    @SerializedName("answers") val answers: List<SiteFormAnswerDetailDto> = emptyList(),
)
