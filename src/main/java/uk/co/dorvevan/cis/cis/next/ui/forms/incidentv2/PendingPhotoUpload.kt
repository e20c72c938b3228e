/*
 * Pairs a local file with the numeric ID of the report question it belongs to.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2

import java.io.File

data class PendingPhotoUpload(
    val reportQuestionId: Long,
    val file: File,
)
