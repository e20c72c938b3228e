package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body with PascalCase JSON keys.
 */
data class CovidNextQuestionRequestDto(
    @SerializedName("ID") val id: Int,
    @SerializedName("HeaderID") val headerId: Int,
    @SerializedName("Notes") val notes: String = "",
    @SerializedName("BranchID") val branchId: Int = 0,
    @SerializedName("SiteID") val siteId: Int = 0,
    @SerializedName("OfficerID") val officerId: String = "",
    @SerializedName("EmployeeID") val employeeId: Int = 0,
    @SerializedName("OfficerIDs") val officerIds: String = "",
    @SerializedName("EmailList") val emailList: String = "",
    @SerializedName("Answers") val answers: List<CovidAnswerItemRequestDto> = emptyList()
)
