package uk.co.dorvevan.cis.cis.next.data.model

// Tag lookup result.
data class PatrolTagLookupResponse(
    val exists: Boolean = false,
    val name: String? = null
)
