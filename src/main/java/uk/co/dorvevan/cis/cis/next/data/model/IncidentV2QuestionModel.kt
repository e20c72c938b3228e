package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/** Backend key is "ID". */
data class IncidentV2QuestionModel(
    @SerializedName("ID") val id: Int = 0,
    @SerializedName("Question") val question: String = "",
    @SerializedName("Heading") val heading: String = "",
    @SerializedName("Header") val header: String = "",
    @SerializedName("InputType") val inputType: String = "",
    @SerializedName("NextQuestionID") val nextQuestionId: Int? = null,
    @SerializedName("NextQuestion") val nextQuestion: String? = null,
    @SerializedName("SliderValueMin") val sliderValueMin: Int? = null,
    @SerializedName("SliderValueMax") val sliderValueMax: Int? = null,
    @SerializedName("SliderValueSteps") val sliderValueSteps: Int? = null,
    @SerializedName("SliderValueDefault") val sliderValueDefault: Int? = null,
    @SerializedName("ReportLabel") val reportLabel: String? = null,
    @SerializedName("AddToReport") val addToReport: Boolean = false,
    @SerializedName("Options") val options: List<IncidentV2QuestionOptionModel> = emptyList(),
)
