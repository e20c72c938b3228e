/*
 * Describes a patrol with its site, branch and checkpoints; every field has a default, and only
 * documentFileName can be null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolModel(
    val patrolId: Int = 0,
    val siteId: Int = 0,
    val siteName: String = "",
    val branchId: Int = 0,
    val branchName: String = "",
    val patrolName: String = "",
    val checkPoints: List<PatrolCheckPointModel> = emptyList(),
    val isClosed: Boolean = false,
    val documentFileName: String? = null,
    val isSnapPatrol: Boolean = false,
)
