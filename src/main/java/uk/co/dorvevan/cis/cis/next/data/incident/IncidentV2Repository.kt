/*
 * Wraps the network API for a step-by-step incident report. Most calls return an envelope: when
 * isSuccess is false, error throws IncidentV2Exception, and otherwise data is read with the shared
 * Gson instance. The list calls return master data items, and getNextQuestion fetches one question
 * by id. saveAnswer returns ids that match the parameters of later calls: reportQuestionId for
 * deleteLastAnswer and uploadAnswerPhoto, and reportId for submit.
 */
package uk.co.dorvevan.cis.cis.next.data.incident

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2QuestionModel
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2SaveLogRequest
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2SubmitRequest
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

class IncidentV2Repository {
    /**
     * The API service and Gson come from NetworkModule, so every repository instance uses the same
     * client and parser settings.
     */
    private val api = NetworkModule.apiService
    private val gson = NetworkModule.gson

    suspend fun listOfficers(): List<MasterDataItem> {
        val envelope = api.listOfficers()
        if (!envelope.isSuccess) error(envelope.data)
        return parseMasterDataList(envelope.data)
    }

    suspend fun listBranches(): List<MasterDataItem> {
        val envelope = api.listBranches()
        if (!envelope.isSuccess) error(envelope.data)
        return parseMasterDataList(envelope.data)
    }

    suspend fun listAccessibleSites(): List<MasterDataItem> {
        val envelope = api.listAccessibleSitesV2()
        if (!envelope.isSuccess) error(envelope.data)
        return parseMasterDataList(envelope.data)
    }

    suspend fun getNextQuestion(id: Long): IncidentV2QuestionModel? {
        val envelope = api.getNextIncidentV2Question(id)
        if (!envelope.isSuccess) error(envelope.data)
        // A missing or JSON null data field gives null rather than an exception.
        val json = envelope.data ?: return null
        if (json.isJsonNull) return null
        return gson.fromJson(json, IncidentV2QuestionModel::class.java)
    }

    suspend fun saveAnswer(request: IncidentV2SaveLogRequest): IncidentV2SaveResult {
        val envelope = api.saveIncidentV2Log(request)
        if (!envelope.isSuccess) error(envelope.data)
        // Falls back to request.Id when data is missing or not a number.
        val reportId = runCatching { envelope.data?.asLong }.getOrNull() ?: request.Id
        // runCatching turns a missing or non-numeric otherdata into 0L instead of failing the
        // save.
        val reportQuestionId = runCatching { envelope.otherdata?.asLong }.getOrNull() ?: 0L
        val reference = envelope.reference?.takeUnless { it.isJsonNull }
        // nextQuestionId is null when reference is missing, JSON null or not readable as an int.
        val nextQuestionId = runCatching { reference?.asInt }.getOrNull()
        return IncidentV2SaveResult(
            reportId = reportId,
            reportQuestionId = reportQuestionId,
            nextQuestionId = nextQuestionId,
        )
    }

    suspend fun deleteLastAnswer(reportQuestionId: Long) {
        val envelope = api.deleteIncidentV2LastAnswer(reportQuestionId)
        if (!envelope.isSuccess) error(envelope.data)
    }

    suspend fun submit(reportId: Long) {
        val envelope = api.submitIncidentV2Log(IncidentV2SubmitRequest(reportId))
        if (!envelope.isSuccess) error(envelope.data)
    }

    suspend fun uploadAnswerPhoto(reportQuestionId: Long, file: File) {
        // The report question id is sent as a plain-text part alongside the image.
        val description = reportQuestionId.toString()
            .toRequestBody("text/plain".toMediaTypeOrNull())
        val body = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val response = api.uploadIncidentV2LogFile(description, part)
        // Only the HTTP status is checked here, because this call returns no envelope to read.
        if (!response.isSuccessful) throw IncidentV2Exception("Photo upload failed.")
    }

    private fun parseMasterDataList(data: JsonElement?): List<MasterDataItem> {
        if (data == null || data.isJsonNull) return emptyList()
        // Gson needs the parameterized List<MasterDataItem> type, since the element type of a
        // plain List class is erased.
        val type = TypeToken.getParameterized(List::class.java, MasterDataItem::class.java).type
        return gson.fromJson(data, type)
    }

    // The server puts its error message in the data field; fall back to a generic text when it isn't a string.
    private fun error(data: JsonElement?): Nothing {
        throw IncidentV2Exception(data?.let { runCatching { it.asString }.getOrNull() } ?: "Request failed.")
    }
}
