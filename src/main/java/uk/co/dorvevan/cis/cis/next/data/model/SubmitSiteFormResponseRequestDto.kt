/*
 * Carries the body sent to submit a site form response, with officers and the employee given as
 * ids rather than names, beside the notes and answers.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class SubmitSiteFormResponseRequestDto(
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("officerIds") val officerIds: List<Int>? = null,
    @SerializedName("employeeId") val employeeId: Int? = null,
    @SerializedName("answers") val answers: List<SiteFormAnswerInputDto> = emptyList(),
    @SerializedName("submissionUuid") val submissionUuid: String? = null,
)
