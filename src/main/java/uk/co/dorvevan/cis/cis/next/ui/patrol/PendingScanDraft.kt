/*
 * Holds one checkpoint scan as an immutable value: the checkpoint, scan time, coordinates, notes,
 * photos and task answers. Only the checkpoint and scan time have no defaults.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import java.io.File

import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitTaskDto

data class PendingScanDraft(
    val checkPoint: PatrolCheckPointModel,
    val scanTime: String,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val notes: String = "",
    val photos: List<File> = emptyList(),
    val taskAnswers: List<PatrolScanSubmitTaskDto> = emptyList(),
    val taskPhotos: List<File> = emptyList(),
)
