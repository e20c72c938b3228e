/*
 * Holds one question together with its optional answer, mapped from JSON by Gson, with each
 * SerializedName tying a key to a property (headerID to headerId, videoURL to videoUrl). Every
 * parameter has a default, so Kotlin also generates a no-argument constructor, which lets Gson
 * keep these defaults for keys missing from the payload.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The Boolean flags, all false by default, mark which kinds of response the question accepts;
 * answer stays null when no snapshot is sent.
 */
data class CovidQuestionWithAnswerDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("headerID") val headerId: Int = 0,
    @SerializedName("questionText") val questionText: String = "",
    @SerializedName("section") val section: String? = null,
    @SerializedName("yesNoEnabled") val yesNoEnabled: Boolean = false,
    @SerializedName("commentEnabled") val commentEnabled: Boolean = false,
    @SerializedName("videoEnabled") val videoEnabled: Boolean = false,
    @SerializedName("dateEnabled") val dateEnabled: Boolean = false,
    @SerializedName("multipleChoiceEnabled") val multipleChoiceEnabled: Boolean = false,
    @SerializedName("multipleChoiceOptions") val multipleChoiceOptions: String? = null,
    @SerializedName("rankEnabled") val rankEnabled: Boolean = false,
    @SerializedName("videoURL") val videoUrl: String? = null,
    @SerializedName("downloadVideoPath") val downloadVideoPath: String? = null,
    @SerializedName("answer") val answer: CovidAnswerSnapshotDto? = null
)
