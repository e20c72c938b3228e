/*
 * Holds one site-form answer in optional fields, one per answer kind; any field left unset stays
 * null, an empty set or an empty string.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import java.io.File

data class SiteFormAnswerState(
    val yesNo: Boolean? = null,
    val comment: String = "",
    val multiChoiceOptions: Set<String> = emptySet(),
    val rankValue: Int? = null,
    val dateMillis: Long? = null,
    val photoFile: File? = null,
    val signatureDataUrl: String? = null
)
