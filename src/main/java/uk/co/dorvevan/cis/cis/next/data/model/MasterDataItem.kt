/*
 * Holds one master-data record; every field has a default, and employeeNumber defaults to null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class MasterDataItem(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val parentId: Int = 0,
    val employeeNumber: String? = null
)
