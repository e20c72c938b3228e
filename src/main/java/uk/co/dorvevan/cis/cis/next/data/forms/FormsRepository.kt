/*
 * Wraps the network API for the form screens. Most suspend methods call one endpoint, check that
 * call's own success signal, and then either return the decoded payload or throw FormsException
 * with a message from the server or a fixed one. Envelopes that carry a raw JSON element are
 * decoded with the Gson instance: lists go through parseList and question steps through
 * toStepResult. The Duty Manager calls choose between V1 and V2 endpoints by DutyManagerVersion.
 * The download methods read the response body on the IO dispatcher.
 */
package uk.co.dorvevan.cis.cis.next.data.forms

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import uk.co.dorvevan.cis.cis.next.data.model.CovidAnswerDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidBatchCompleteRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidBatchDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidNextQuestionRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidPreviousQuestionRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidQuestionEnvelope
import uk.co.dorvevan.cis.cis.next.data.model.CovidQuestionWithAnswerDto
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerQuestion
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerQuestionCommon
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerQuestionV2
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerSaveRequest
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormResponseDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormResponseFullDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.SubmitSiteFormResponseRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.toCommon
import uk.co.dorvevan.cis.cis.next.data.network.ApiEnvelope
import uk.co.dorvevan.cis.cis.next.data.network.ApiService
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

class FormsRepository {
    /**
     * The service and parser are read from NetworkModule once, when the repository is constructed,
     * and every call uses them.
     */
    private val api: ApiService = NetworkModule.apiService
    private val gson = NetworkModule.gson

    suspend fun listOfficers(): List<MasterDataItem> {
        val env = api.listOfficers()
        // On failure, errorMessage uses the envelope's data as the message when it reads as a
        // string, and "Request failed." otherwise.
        if (!env.isSuccess) throw FormsException(errorMessage(env))
        // Null data gives an empty list, not an error.
        return parseList(env.data)
    }

    suspend fun listSites(): List<MasterDataItem> {
        val env = api.listSitesV2()
        if (!env.isSuccess) throw FormsException(errorMessage(env))
        return parseList(env.data)
    }

    suspend fun listBranches(): List<MasterDataItem> {
        val env = api.listBranchesV2()
        if (!env.isSuccess) throw FormsException(errorMessage(env))
        return parseList(env.data)
    }

    // --- Company Forms ---
    suspend fun listCompanyForms(
        loginUserId: Int,
        page: Int = 0,
        pageSize: Int = 10,
        search: String? = null
        ): CompanyFormsPage {
        // start is a record offset: page * pageSize.
        val w = api.listCompanyForms(
            loginUserId = loginUserId,
            draw = 1,
            start = page * pageSize,
            length = pageSize,
            sortColumn = 0,
            sortDirection = "desc",
            title = search?.trim()?.takeIf { it.isNotEmpty() }
        )
        // This endpoint reports failure through a non-blank error field, not through isSuccess.
        val error = w.error
        if (!error.isNullOrBlank()) throw FormsException(w.error)
        // recordsFiltered is passed on as the page's total count, beside the rows in data.
        return CompanyFormsPage(w.data, w.recordsFiltered)
    }

    suspend fun getCompanyFormDetail(id: Int): CovidBatchDetailDto {
        val w = api.getCompanyFormDetail(id)
        // The result text is compared without case, so "Success" also passes. A successful result
        // with null data still throws "Form not found."
        if (!w.result.equals("success", ignoreCase = true)) {
            throw FormsException("Failed to load form.")
        }
        return w.data ?: throw FormsException("Form not found.")
    }

    suspend fun getNextCompanyFormQuestion(request: CovidNextQuestionRequestDto): CovidQuestionStepResult =
        toStepResult(api.getNextCompanyFormQuestion(request))

    suspend fun getPreviousCompanyFormQuestion(request: CovidPreviousQuestionRequestDto): CovidQuestionStepResult =
        toStepResult(api.getPreviousCompanyFormQuestion(request))

    suspend fun getCompanyFormAnswers(completionId: Int): List<CovidAnswerDetailDto> =
        try {
            // Any exception, and also null data or null answers, turns into an empty list, so
            // callers get the same result for a failure as for a form with no answers.
            api.getCompanyFormAnswers(completionId).data?.answers ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }

    suspend fun completeCompanyForm(answerHeaderId: Int, formId: Int) {
        val env = api.completeCompanyForm(CovidBatchCompleteRequestDto(answerHeaderId, formId))
        if (!env.isSuccess) {
            // asString throws for a JSON object or array. runCatching turns that into null, so the
            // fixed message is used instead.
            val msg = env.data?.let { runCatching { it.asString }.getOrNull() } ?: "Could not complete the form."
            throw FormsException(msg)
        }
    }

    suspend fun finaliseCompanyForm(formId: Int, answerHeaderId: Int) {
        val response = api.finaliseCompanyForm(formId, answerHeaderId)
        // Only the HTTP status is checked and the body is not read. For example, a 500 status
        // gives "Could not send the completed form (HTTP 500)."
        if (!response.isSuccessful) {
            throw FormsException("Could not send the completed form (HTTP ${response.code()}).")
        }
    }

    /**
     * This is shared by the next-question and previous-question calls, so both handle errors and
     * decode the same way.
     */
    private fun toStepResult(env: CovidQuestionEnvelope): CovidQuestionStepResult {
        if (!env.isSuccess) {
            val msg = env.data?.let { runCatching { it.asString }.getOrNull() } ?: "Request failed."
            throw FormsException(msg)
        }
        // Absent or JSON-null data becomes a null question, which reaches callers as a step with
        // no question rather than as an error.
        val question = env.data?.takeIf { !it.isJsonNull }
            ?.let { gson.fromJson(it, CovidQuestionWithAnswerDto::class.java) }
        // otherdata carries the answer header id. When it is missing or JSON null, 0 is returned
        // in its place.
        val answerHeaderId = env.otherdata?.takeIf { !it.isJsonNull }?.asInt ?: 0
        return CovidQuestionStepResult(question, answerHeaderId)
    }
    // --- Duty Manager Log ---
    suspend fun listQuestions(version: DutyManagerVersion, siteId: Int): List<DutyManagerQuestionCommon> {
        // siteId is sent only to the V2 endpoint. Both branches map their own question type to
        // DutyManagerQuestionCommon through toCommon.
        return if (version == DutyManagerVersion.V1) {
            val env = api.listDutyManagerQuestions()
            if (!env.isSuccess) throw FormsException(errorMessage(env))
            parseList<DutyManagerQuestion>(env.data).map { it.toCommon() }
        } else {
            val env = api.listDutyManagerQuestionsV2(siteId)
            if (!env.isSuccess) throw FormsException(errorMessage(env))
            parseList<DutyManagerQuestionV2>(env.data).map { it.toCommon() }
        }
    }

    suspend fun saveDutyManagerLog(
        version: DutyManagerVersion,
        request: DutyManagerSaveRequest
    ): Long {
        // Both versions take the same request object. Only the endpoint differs.
        val env = if (version == DutyManagerVersion.V1) api.saveDutyManagerLog(request)
        else api.saveDutyManagerLogV2(request)
        if (!env.isSuccess) throw FormsException(errorMessage(env))
        // The saved log's id is read from data as a Long. Null data throws so that callers never
        // receive a missing id.
        return env.data?.asLong ?: throw FormsException("Server did not return a log ID.")
    }

    suspend fun uploadFile(version: DutyManagerVersion, logId: Long, file: File): String {
        // Each file is sent with the image/jpeg media type under the multipart field name "file",
        // and its local name is used as the file name.
        val body = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val response = if (version == DutyManagerVersion.V1) api.uploadDutyManagerLogFile(logId, part)
                       else api.uploadDutyManagerLogFileV2(logId, part)
        // Success here means a result of "OK", compared without case. When the server gives no
        // path, the local file name is returned instead.
        if (!response.result.equals("OK", ignoreCase = true)) {
            throw FormsException("Failed to upload ${file.name}.")
        }
        return response.path ?: file.name
    }
    // --- Site Forms ---

    suspend fun listSiteForms(page: Int = 0, pageSize: Int = 10, search: String? = null): SiteFormsPage {
        // The same offset rule applies as for company forms: page 2 with pageSize 10 sends start
        // 20. A blank or whitespace-only search sends no title.
        val env = api.listSiteForms(
            title = search?.trim()?.takeIf { it.isNotEmpty() },
            start = page * pageSize,
            length = pageSize
        )
        if (!env.isSuccess) throw FormsException("Failed to load Site Forms.")
        // Null data becomes an empty list, and totalRecords is kept as the page's total.
        return SiteFormsPage(env.data ?: emptyList(), env.totalRecords)
    }

    suspend fun getSiteForm(id: Int): SiteFormDetailDto {
        val env = api.getSiteForm(id)
        if (!env.isSuccess) throw FormsException("Failed to load form.")
        return env.data ?: throw FormsException("Form not found.")
    }

    suspend fun submitSiteFormResponse(
        id: Int,
        request: SubmitSiteFormResponseRequestDto
    ): SiteFormResponseDetailDto {
        val env = api.submitSiteFormResponse(id, request)
        if (!env.isSuccess) throw FormsException("Failed to submit response.")
        return env.data ?: throw FormsException("Server did not return a response.")
    }

    suspend fun getMySiteFormResponse(responseId: Int): SiteFormResponseFullDetailDto {
        val env = api.getMySiteFormResponse(responseId)
        if (!env.isSuccess) throw FormsException("Failed to load response.")
        return env.data ?: throw FormsException("Response not found.")
    }

    /** Raw bytes of a question's document, read on the IO dispatcher. */
    suspend fun downloadSiteFormDocument(formId: Int, questionId: Int): ByteArray {
        val response = api.downloadSiteFormDocument(formId, questionId)
        if (!response.isSuccessful) {
            throw FormsException("Failed to open document (HTTP ${response.code()}).")
        }
        // A successful status with no body still counts as a failure.
        val body = response.body() ?: throw FormsException("Document was empty.")
        // bytes() reads the whole body into memory, so that blocking read runs on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) { body.bytes() }
    }

    /** Media bytes of the given kind for a response answer, read on the IO dispatcher. */
    suspend fun downloadSiteFormAnswerMedia(responseId: Int, answerId: Int, kind: String): ByteArray {
        val response = api.getSiteFormAnswerMedia(responseId, answerId, kind)
        if (!response.isSuccessful) {
            // kind is placed into the messages as given. For example, kind "photo" with status 404
            // gives "Failed to load photo (HTTP 404)."
            throw FormsException("Failed to load $kind (HTTP ${response.code()}).")
        }
        val body = response.body() ?: throw FormsException("$kind was empty.")
        return withContext(Dispatchers.IO) { body.bytes() }
    }
    /**
     * The function is inline with a reified T so the element class is known at runtime. Without
     * it, Gson would not know what type to build for each item in the list.
     */
    private inline fun <reified T> parseList(data: JsonElement?): List<T> {
        if (data == null) return emptyList()
        // getParameterized builds the List<T> type, for example List<MasterDataItem>, that Gson
        // needs to decode each element.
        val type = TypeToken.getParameterized(List::class.java, T::class.java).type
        return gson.fromJson(data, type)
    }

    /**
     * This is used by the envelope-based calls whose failures should show the server's text when
     * there is any.
     */
    private fun errorMessage(env: ApiEnvelope): String {
        return env.data?.let { runCatching { it.asString }.getOrNull() } ?: "Request failed."
    }
}
