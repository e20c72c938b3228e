/*
 * Models a draft duty manager log as an immutable data class whose defaults make an empty draft
 * with a new random UUID for each instance.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import java.util.UUID

data class DutyManagerLogDraft(
    val uuid: String = UUID.randomUUID().toString(),
    val version: DutyManagerVersion = DutyManagerVersion.V1,
    val siteId: Int = 0,
    val siteName: String = "",
    val officerId: Int = 0,
    val officerName: String = "",
    val comments: String = "",
    val questionAnswers: List<QuestionAnswerDraft> = emptyList(),
    val securityStaffSignFile: String? = null,
    val officeRefusedToSignForm: Boolean = false,
    val officeRefusedToSignFormReason: String = "",
    val dutyManagerSignFile: String? = null,
    val serverLogId: Long = 0L,
    val timeInMillis: Long? = null,
    val logPhotos: List<String> = emptyList(),
    val logPhotoNotes: Map<String, String> = emptyMap(),
    val uploadedFiles: List<String> = emptyList()
) {
    /**
     * True once a site or officer is set; both default to zero, so comments or photos alone leave
     * it false.
     */
    val hasStarted: Boolean get() = siteId != 0 || officerId != 0
}
