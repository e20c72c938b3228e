/*
 * Holds one question's unsaved answer in local form state; every field starts empty or null until
 * filled.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class SiteFormAnswerDraft(
    val yesNo: Boolean? = null,
    val comment: String = "",
    val multiChoiceOptions: List<String> = emptyList(),
    val rankValue: Int? = null,
    val dateMillis: Long? = null,
    val photoPath: String? = null,
    val signatureDataUrl: String? = null
)
