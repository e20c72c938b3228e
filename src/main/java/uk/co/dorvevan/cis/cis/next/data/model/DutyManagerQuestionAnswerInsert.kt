/*
 * Carries one answer to a question, keyed by questionId, for sending with snake_case keys that
 * differ from the question model's capitalised ones.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The first five fields have no defaults and must be given, though four of them may be null.
 * Photos and notes default to null, and Gson's default settings leave null fields out of the JSON.
 */
data class DutyManagerQuestionAnswerInsert(
    @SerializedName("question_id") val questionId: Long,
    @SerializedName("yes_no_answer") val yesNoAnswer: Boolean?,
    @SerializedName("comments_answer") val commentsAnswer: String?,
    @SerializedName("date_input_label") val dateInputLabel: String?,
    @SerializedName("date_input_answer") val dateInputAnswer: String?,
    @SerializedName("photo1") val photo1: String? = null,
    @SerializedName("photo2") val photo2: String? = null,
    @SerializedName("photo3") val photo3: String? = null,
    @SerializedName("photo4") val photo4: String? = null,
    @SerializedName("photo1_Note") val photo1Note: String? = null,
    @SerializedName("photo2_Note") val photo2Note: String? = null,
    @SerializedName("photo3_Note") val photo3Note: String? = null,
    @SerializedName("photo4_Note") val photo4Note: String? = null,
)
