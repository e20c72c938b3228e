package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

// Request body for saving Duty Manager form
data class DutyManagerSaveRequest(
    @SerializedName("siteID")
    val siteId: Int,
    @SerializedName("siteName")
    val siteName: String?,
    @SerializedName("dutyManagerID")
    val dutyManagerId: Int,
    @SerializedName("officerID")
    val officerId: Int,
    @SerializedName("comments")
    val comments: String?,
    @SerializedName("timeIn")
    val timeIn: String?,
    @SerializedName("timeOut")
    val timeOut: String?,
    @SerializedName("dutyManagerSign")
    val dutyManagerSign: String?,
    @SerializedName("securityStaffSign")
    val securityStaffSign: String?,
    @SerializedName("officeRefusedToSignForm")
    val officeRefusedToSignForm: Boolean,
    @SerializedName("officeRefusedToSignFormReason")
    val officeRefusedToSignFormReason: String?,
    @SerializedName("sIAlicNo")
    val siaLicNo: String? = null,
    @SerializedName("photo1")
    val photo1: String? = null,
    @SerializedName("photo2")
    val photo2: String? = null,
    @SerializedName("photo3")
    val photo3: String? = null,
    @SerializedName("photo4")
    val photo4: String? = null,
    @SerializedName("photo1_Note")
    val photo1Note: String? = null,
    @SerializedName("photo2_Note")
    val photo2Note: String? = null,
    @SerializedName("photo3_Note")
    val photo3Note: String? = null,
    @SerializedName("photo4_Note")
    val photo4Note: String? = null,
    @SerializedName("questionAnswers")
    val questionAnswers: List<DutyManagerQuestionAnswerInsert>,
    @SerializedName("UUID")
    val uuid: String,
    @SerializedName("imei")
    val imei: String? = null,
    @SerializedName("expiry")
    val expiry: String? = null
)
