/*
 * Holds one patrol checkpoint task; every field has a default, so any of them can be left out, and
 * the nullable ones stay null when absent.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolCheckPointTaskModel(
    val taskId: Int = 0,
    val patrolCheckPointId: Int = 0,
    val notes: String? = null,
    val title: String? = null,
    val isOneTime: String? = null,
    val completedOn: String? = null,
    val photos: List<String>? = null,
    val scanNote: String? = null,
    val yesNo: Boolean = false
)
