/*
 * Turns the patrol calls of ApiService into suspend functions that either return parsed models or
 * throw PatrolException. Most methods call one endpoint, check envelope.isSuccess, and on failure
 * throw with the message built by errorMessage. A successful payload arrives as a JsonElement in
 * data and is converted with the Gson from NetworkModule: lists through parseList, single objects
 * through fromJson, and ids through asLong or asInt with a default of zero. The class keeps no
 * state between calls, and its calls need no fixed order. Photo upload differs because it checks a
 * result string rather than an envelope.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.model.OfficerFindByPinRequest
import uk.co.dorvevan.cis.cis.next.data.model.OfficerVerifyRequest
import uk.co.dorvevan.cis.cis.next.data.model.OfficerVerifyResponse
import uk.co.dorvevan.cis.cis.next.data.model.PatrolAddTagV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCloseRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCloseV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolGpsSubmitRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolGpsSubmitV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolListBySiteV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolTagLookupResponse
import uk.co.dorvevan.cis.cis.next.data.network.ApiEnvelope
import uk.co.dorvevan.cis.cis.next.data.network.ApiService
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

class PatrolRepository {
    private val api: ApiService = NetworkModule.apiService
    private val gson: Gson = NetworkModule.gson

    suspend fun listOfficers(): List<MasterDataItem> {
        val envelope = api.listOfficersV2()
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        return parseList(envelope.data)
    }

    suspend fun verifyOfficer(officerId: Int, pin: String, deviceId: String?): OfficerVerifyResponse {
        val envelope = api.verifyOfficer(OfficerVerifyRequest(officerId, pin, deviceId))
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        // A success with null data is still treated as a failure, with a fixed message.
        return gson.fromJson(envelope.data ?: throw PatrolException("Verification failed."), OfficerVerifyResponse::class.java)
    }

    suspend fun findOfficerByPin(pin: String): List<MasterDataItem> {
        val envelope = api.findOfficerByPin(OfficerFindByPinRequest(pin))
        // Unlike the other list calls, a failed envelope gives an empty list rather than an
        // exception, so callers cannot tell a failure from a search that found nothing.
        if (!envelope.isSuccess) return emptyList()
        return parseList(envelope.data)
    }

    suspend fun listAccessibleSites(): List<MasterDataItem> {
        val envelope = api.listAccessibleSitesV2()
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        return parseList(envelope.data)
    }

    suspend fun listPatrolsBySite(siteId: Int): List<PatrolModel> {
        // The request takes a list of site ids, so the single site is wrapped as a one-element
        // list.
        val envelope = api.listPatrolsBySiteV2(PatrolListBySiteV2Request(listOf(siteId)))
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        // The payload is an object that holds a patrols field, not a bare array. Null data leaves
        // the function early through the elvis return, and a missing patrols field becomes an
        // empty list through orEmpty.
        return gson.fromJson(envelope.data ?: return emptyList(), PatrolListResponseShape::class.java).patrols.orEmpty()
    }

    suspend fun getSnapPatrol(siteId: Int, officerSession: String?): PatrolModel {
        val envelope = api.getSnapPatrolV2(siteId, officerSession)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        return gson.fromJson(envelope.data ?: throw PatrolException("Snap Patrol unavailable."), PatrolModel::class.java)
    }

    suspend fun submitScan(request: PatrolScanSubmitV2Request): Long {
        val envelope = api.submitPatrolScanV2(request)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        // Null data gives null, and a payload that cannot be read as a number makes asLong throw,
        // which runCatching turns into null. Both cases return 0L, so 0 means no usable id came
        // back.
        return runCatching { envelope.data?.asLong }.getOrNull() ?: 0L
    }

    suspend fun submitScanLegacy(request: PatrolScanSubmitRequest): Long {
        val envelope = api.submitPatrolScan(request)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        return runCatching { envelope.data?.asLong }.getOrNull() ?: 0L
    }

    suspend fun closePatrol(request: PatrolCloseV2Request) {
        val envelope = api.closePatrolV2(request)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
    }

    suspend fun closePatrolLegacy(request: PatrolCloseRequest) {
        val envelope = api.closePatrol(request)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
    }

    suspend fun addTag(request: PatrolAddTagV2Request): Int {
        val envelope = api.addPatrolTagV2(request)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        // The same fallback applies here with asInt, so a missing or unreadable id becomes 0.
        return runCatching { envelope.data?.asInt }.getOrNull() ?: 0
    }

    suspend fun lookupTag(tagId: String, siteId: Int): PatrolTagLookupResponse {
        val envelope = api.lookupPatrolTag(tagId, siteId)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
        // Null data gives a default-built response here rather than an exception, unlike
        // getSnapPatrol.
        return gson.fromJson(envelope.data ?: return PatrolTagLookupResponse(), PatrolTagLookupResponse::class.java)
    }

    suspend fun submitGps(request: PatrolGpsSubmitV2Request) {
        val envelope = api.submitPatrolGpsV2(request)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
    }

    suspend fun submitGpsLegacy(request: PatrolGpsSubmitRequest) {
        val envelope = api.submitPatrolGps(request)
        if (!envelope.isSuccess) throw PatrolException(errorMessage(envelope))
    }

    suspend fun uploadPhoto(patrolId: Int, logId: Long, file: File, officerSession: String?) {
        // The file is always labelled image/jpeg, whatever its contents are.
        val requestBody = file.asRequestBody("image/jpeg".toMediaType())
        // The form field is named "file", and it carries the file's own name as the upload
        // filename.
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
        // Sessions go to the V2 endpoint; without one the legacy upload is used
        val response = if (officerSession.isNullOrBlank()) {
            api.uploadPatrolPhoto(patrolId, logId, part)
        } else {
            api.uploadPatrolPhotoV2(patrolId, logId, officerSession, part)
        }
        // The check ignores case, so "ok" also passes, and any other result throws.
        if (!response.result.equals("OK", ignoreCase = true)) throw PatrolException("Photo upload failed.")
    }

    /**
     * reified makes T available at runtime, so Gson builds elements of T rather than generic maps.
     */
    private inline fun <reified T> parseList(data: JsonElement?): List<T> {
        // A missing payload gives an empty list instead of passing null to Gson.
        if (data == null) return emptyList()
        // For example, T = MasterDataItem builds the type List<MasterDataItem>, which Gson then
        // uses for every element.
        val type = TypeToken.getParameterized(List::class.java, T::class.java).type
        return gson.fromJson(data, type)
    }

    /**
     * A failed envelope is expected to carry its message as a string in data. If data is absent or
     * cannot be read as a string, the fixed fallback text is used.
     */
    private fun errorMessage(envelope: ApiEnvelope): String = runCatching { envelope.data?.asString }.getOrNull() ?: "Request failed."

    /**
     * Mirrors the object returned by the patrol-list endpoint, and this class reads only the
     * patrols field.
     */
    private data class PatrolListResponseShape(val userID: Int = 0, val patrols: List<PatrolModel>? = null)
}
