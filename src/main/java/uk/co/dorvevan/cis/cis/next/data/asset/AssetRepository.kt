/*
 * Wraps the shared API service to load master data and assets, save assets, record check-ins and
 * check-outs, and upload photos. Each envelope call first checks isSuccess and throws
 * AssetException with the envelope's error text. Only after that check does it convert the
 * JsonElement payload with the shared Gson instance. List results go through parseList, so a
 * missing or JSON-null payload becomes an empty list. Photo uploads send multipart bodies and
 * check only the HTTP status, not an envelope.
 */
package uk.co.dorvevan.cis.cis.next.data.asset

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import uk.co.dorvevan.cis.cis.next.data.model.AssetCheckInOutRequest
import uk.co.dorvevan.cis.cis.next.data.model.AssetFindRequest
import uk.co.dorvevan.cis.cis.next.data.model.AssetListDto
import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.data.model.AssetSupplierDto
import uk.co.dorvevan.cis.cis.next.data.model.AssetTypeDto
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.model.UpsertAssetRequest
import uk.co.dorvevan.cis.cis.next.data.network.ApiEnvelope
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

class AssetRepository {
    private val api = NetworkModule.apiService
    private val gson = NetworkModule.gson

    suspend fun listOfficers(): List<MasterDataItem> {
        val env = api.listOfficers()
        if (!env.isSuccess) throw AssetException(env.errorMessage())
        return parseList<MasterDataItem>(env.data)
    }

    suspend fun listAccessibleSites(): List<MasterDataItem> {
        val env = api.listAccessibleSitesV2()
        if (!env.isSuccess) throw AssetException(env.errorMessage())
        return parseList<MasterDataItem>(env.data)
    }

    suspend fun listAssetTypes(): List<AssetTypeDto> {
        val env = api.listAssetTypes()
        if (!env.isSuccess) throw AssetException(env.errorMessage())
        return parseList<AssetTypeDto>(env.data)
    }

    suspend fun listAssetSuppliers(): List<AssetSupplierDto> {
        val env = api.listAssetSuppliers()
        if (!env.isSuccess) throw AssetException(env.errorMessage())
        return parseList<AssetSupplierDto>(env.data)
    }

    suspend fun listAssets(): List<AssetListDto> {
        val env = api.listAssets()
        if (!env.isSuccess) throw AssetException(env.errorMessage())
        return parseList<AssetListDto>(env.data)
    }

    /**
     * Any of the three keys may be null; they are passed as AssetFindRequest(assetId, nfc, qr).
     */
    suspend fun findAsset(nfc: String? = null, qr: String? = null, assetId: Int? = null): AssetMobileDto? {
        val env = api.findAsset(AssetFindRequest(assetId, nfc, qr))
        if (!env.isSuccess) throw AssetException(env.errorMessage())
        val data = env.data
        // A null or JSON-null payload on a successful call returns null rather than throwing, so
        // callers can tell "no match" apart from a failed request.
        return if (data != null && !data.isJsonNull) gson.fromJson(data, AssetMobileDto::class.java) else null
    }

    suspend fun saveAsset(request: UpsertAssetRequest): Int {
        val env = api.saveAsset(request)
        if (!env.isSuccess) throw AssetException(env.errorMessage())
        // Falls back to the request's id when the response carries no usable integer
        return runCatching { env.data?.asInt }.getOrNull() ?: request.Id
    }

    suspend fun checkInOut(request: AssetCheckInOutRequest): Int {
        val env = api.checkInOutAsset(request)
        if (!env.isSuccess) throw AssetException(env.errorMessage())
        // Unlike saveAsset, there is no request id to fall back on, so a null or non-integer
        // payload returns 0.
        return runCatching { env.data?.asInt }.getOrNull() ?: 0
    }

    suspend fun uploadAssetPhoto(assetId: Int, file: File) {
        // The id goes as a text/plain part, and the file part is named "file" and labelled
        // image/jpeg whatever the file's real format.
        val idPart = assetId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData(
            "file", file.name,
            file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        )
        val resp = api.uploadAssetPhoto(idPart, filePart)
        // The response body is not read, so every failure yields the same fixed message.
        if (!resp.isSuccessful) throw AssetException("Photo upload failed.")
    }

    suspend fun uploadCheckInOutPhoto(checkInOutId: Int, file: File) {
        val idPart = checkInOutId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData(
            "file", file.name,
            file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        )
        val resp = api.uploadAssetCheckInOutPhoto(idPart, filePart)
        if (!resp.isSuccessful) throw AssetException("Photo upload failed.")
    }

    private inline fun <reified T> parseList(data: JsonElement?): List<T> {
        if (data == null || data.isJsonNull) return emptyList()
        // Building List<T> at runtime from the reified T lets Gson create real T elements rather
        // than generic maps.
        val type = TypeToken.getParameterized(List::class.java, T::class.java).type
        return gson.fromJson(data, type)
    }

    private fun ApiEnvelope.errorMessage(): String =
        data?.let { runCatching { it.asString }.getOrNull() } ?: "Request failed."
}
