package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/** Backend key is "ID". */
data class IncidentV2QuestionOptionModel(
    @SerializedName("ID") val id: Int = 0,
    @SerializedName("QuestionID") val questionId: Int = 0,
    @SerializedName("Value") val value: String = "",
    @SerializedName("SortOrder") val sortOrder: Int = 0,
    @SerializedName("NextQuestionID") val nextQuestionId: Int? = null,
    @SerializedName("NextQuestion") val nextQuestion: String? = null,
)
