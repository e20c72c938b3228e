package uk.co.dorvevan.cis.cis.next.data.model

/** Per-task payload sent on scan submit. */
data class PatrolScanSubmitTaskDto(
    val TaskId: Int,
    val PatrolCheckPointId: Int,
    val Notes: String? = null,
    val Title: String? = null,
    val IsOneTime: String? = null,
    val CompletedOn: String? = null,
    val Photos: List<String>? = null,
    val ScanNote: String? = null,
    val YesNo: Boolean = false
)
