/*
 * Describes one patrol checkpoint: its tag, its sequence position, notes, a forced-sequence-scan
 * flag and its tasks.
 */
package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Every field has a default, so an empty checkpoint has sequence 0 and no tasks.
 */
data class PatrolCheckPointModel(
    val patrolCheckPointId: Int = 0,
    val tagId: String? = null,
    val tagName: String? = null,
    val sequence: Int = 0,
    val notes: String? = null,
    val forceSequenceScan: Boolean = false,
    val tasks: List<PatrolCheckPointTaskModel> = emptyList()
)
