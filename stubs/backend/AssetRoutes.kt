/*
 * STAND-IN (part of StubBackend): the asset manager endpoints. Assets, types and suppliers are
 * seeded here; an asset is found by id, NFC tag or QR code, created or updated from the app's
 * form, and checked in or out, each movement keeping the photos uploaded for it.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.util.Collections

class Asset(
    val id: Int, var name: String, var typeId: Int, var supplierId: Int, var siteId: Int?,
    var nfcTag: String?, var qrCode: String?, var serialNumber: String?, var make: String? = null,
    var model: String? = null, var description: String? = null, var status: String = "I",
    var blockedCheckOut: Boolean = false,
)

class AssetMovement(val id: Int, val assetId: Int, val request: JsonObject) {
    val photos: MutableList<StubBackend.Photo> = Collections.synchronizedList(mutableListOf())
}

internal val assetTypes = listOf(mapOf("id" to 1, "type" to "Radio"), mapOf("id" to 2, "type" to "Body Camera"), mapOf("id" to 3, "type" to "Torch"))
internal val assetSuppliers = listOf(mapOf("id" to 1, "supplierName" to "Motorola"), mapOf("id" to 2, "supplierName" to "Axon"))

internal fun seedAssets() = listOf(
    Asset(901, "Radio 1", 1, 1, 10, "04C0FFEE", "ASSET-901", "SN-901"),
    Asset(902, "Body Cam A", 2, 2, 11, null, "ASSET-902", "SN-902", status = "O"),
    Asset(903, "Torch 7", 3, 1, 12, "04BEEF03", null, "SN-903", blockedCheckOut = true),
)

private fun String?.blankToNull() = this?.takeIf { it.isNotBlank() }

private fun JsonObject.text(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

internal fun StubBackend.assetRoutes() {
    fun siteName(id: Int?) = sites.firstOrNull { it.id == id }?.name
    fun listRow(a: Asset) = mapOf(
        "id" to a.id, "name" to a.name, "assetTypeId" to a.typeId, "assetSupplierId" to a.supplierId,
        "description" to a.description, "serialNumber" to a.serialNumber, "make" to a.make, "model" to a.model,
        "nfcTag" to a.nfcTag, "qrCode" to a.qrCode, "type" to assetTypes.first { it["id"] == a.typeId }["type"],
        "supplierName" to assetSuppliers.first { it["id"] == a.supplierId }["supplierName"], "status" to a.status,
        "blockedCheckOut" to a.blockedCheckOut, "siteId" to a.siteId, "siteName" to siteName(a.siteId),
    )
    fun mobile(a: Asset) = mapOf(
        "id" to a.id, "name" to a.name, "nFCTag" to a.nfcTag, "qRCode" to a.qrCode, "assetSupplierId" to a.supplierId,
        "assetTypeId" to a.typeId, "blockedCheckOut" to a.blockedCheckOut, "description" to a.description,
        "make" to a.make, "model" to a.model, "serialNumber" to a.serialNumber, "siteId" to a.siteId,
        "branchId" to sites.firstOrNull { it.id == a.siteId }?.parentId, "status" to a.status, "siteName" to siteName(a.siteId),
    )

    route("GET", "api/app/list/assetmanager") { envelope(assets.map(::listRow)) }
    route("GET", "api/app/list/assetmanager/type") { envelope(assetTypes) }
    route("GET", "api/app/list/assetmanager/suppliers") { envelope(assetSuppliers) }
    route("POST", "api/app/get/assetmanager") { call ->
        val body = call.json()
        val id = body.get("AssetId")?.takeIf { !it.isJsonNull }?.asInt
        val nfc = body.text("NFC").blankToNull()
        val qr = body.text("QR").blankToNull()
        val found = assets.firstOrNull { a ->
            (id != null && a.id == id) || (nfc != null && a.nfcTag.equals(nfc, ignoreCase = true)) || (qr != null && a.qrCode == qr)
        }
        envelope(found?.let(::mobile))
    }
    route("POST", "api/app/insert/assetmanager") { call ->
        val body = call.json()
        val name = body.text("Name").blankToNull()
        val typeId = body.get("AssetTypeId")?.asInt
        val supplierId = body.get("AssetSupplierId")?.asInt
        val id = body.get("Id")?.asInt ?: 0
        when {
            name == null || assetTypes.none { it["id"] == typeId } || assetSuppliers.none { it["id"] == supplierId } ->
                envelopeError("Name, type and supplier are required.")
            id != 0 && assets.none { it.id == id } -> envelopeError("No such asset.")
            else -> {
                val asset = assets.firstOrNull { it.id == id }
                    ?: Asset(nextId(), name, typeId!!, supplierId!!, null, null, null, null).also { assets += it }
                asset.apply {
                    this.name = name; this.typeId = typeId!!; this.supplierId = supplierId!!
                    siteId = body.get("SiteId")?.takeIf { !it.isJsonNull }?.asInt
                    nfcTag = body.text("NFCTag").blankToNull(); qrCode = body.text("QRCode").blankToNull()
                    serialNumber = body.text("SerialNumber"); make = body.text("Make"); model = body.text("Model")
                    description = body.text("Description"); status = body.text("Status") ?: status
                    blockedCheckOut = body.get("BlockedCheckOut")?.asBoolean ?: false
                }
                envelope(asset.id)
            }
        }
    }
    route("POST", "api/app/checkinout/assetmanager") { call ->
        val body = call.json()
        val asset = body.get("AssetId")?.asInt?.let { id -> assets.firstOrNull { it.id == id } }
        val status = body.text("Status")
        when {
            asset == null -> envelopeError("No such asset.")
            status != "I" && status != "O" -> envelopeError("Status must be I or O.")
            body.get("OfficerId")?.takeIf { !it.isJsonNull } == null && body.text("Name").blankToNull() == null ->
                envelopeError("An officer or a name is required.")
            else -> {
                val movement = AssetMovement(nextId(), asset.id, body)
                assetMovements[movement.id] = movement
                asset.status = status
                envelope(movement.id)
            }
        }
    }
    route("POST", "api/checkinout/asset/upload") { call ->
        val movement = multipartField(call, "ID")?.trim()?.toIntOrNull()?.let { assetMovements[it] }
        val file = multipartFile(call)
        when {
            movement == null -> status(404, "No such check-in/out")
            file == null || file.second.isEmpty() -> status(400, "No file")
            else -> {
                movement.photos += StubBackend.Photo(file.first, file.second.size)
                StubBackend.Reply(200, "")
            }
        }
    }
}
