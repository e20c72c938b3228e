/*
 * A request that names a tag for a patrol and user; all four fields are required.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolAddTagRequest(
    val TagId: String,
    val Name: String,
    val PatrolId: Int,
    val UserID: Int
)
