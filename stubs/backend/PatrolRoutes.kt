/*
 * STAND-IN (part of StubBackend): the patrol endpoints. Starting a patrol: officers found by PIN,
 * PIN verification that opens an officer session, a site's patrols and its snap patrol. Then the
 * upload endpoints that the app's offline queue drains to. The v2 forms name the officer by an
 * officer session (body OfficerSession or header X-Officer-Session); the legacy forms carry the
 * app user's id instead. Learn mode looks a tag up on the site and adds it as a checkpoint.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun StubBackend.patrolRoutes() {
    fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    fun JsonObject.int(key: String): Int = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0
    fun JsonObject.long(key: String): Long? = get(key)?.takeIf { !it.isJsonNull }?.asLong

    /** The officer of a v2 call, or an error reply when its session is missing or unknown. */
    fun officerOrError(session: String?): Pair<Int?, StubBackend.Reply?> {
        val officer = officerFor(session) ?: return null to envelopeError("Your patrol session has ended. Verify your PIN again.")
        return officer to null
    }

    /**
     * A patrol as PatrolModel, PatrolCheckPointModel and PatrolCheckPointTaskModel declare it. A snap
     * patrol carries every checkpoint of its site's patrols and those learned onto it, in any order
     * and without tasks.
     */
    fun patrolJson(patrol: StubBackend.Patrol): Map<String, Any?> {
        val site = sites.first { it.id == patrol.siteId }
        val points = if (!patrol.isSnap) {
            checkpoints.filter { it.patrolId == patrol.id }.sortedBy { it.sequence }
        } else {
            patrols.filter { it.siteId == site.id }
                .flatMap { p -> checkpoints.filter { it.patrolId == p.id }.sortedBy { it.sequence } }
                .mapIndexed { i, c -> c.copy(sequence = i + 1, forceSequence = false, tasks = emptyList()) }
        }
        return mapOf(
            "patrolId" to patrol.id, "patrolName" to patrol.name, "siteId" to site.id, "siteName" to site.name,
            "branchId" to site.parentId, "branchName" to branches.firstOrNull { it.id == site.parentId }?.name,
            "isSnapPatrol" to patrol.isSnap,
            "checkPoints" to points.map { c ->
                mapOf(
                    "patrolCheckPointId" to c.id, "tagId" to c.tagId, "tagName" to c.name, "sequence" to c.sequence,
                    "forceSequenceScan" to c.forceSequence,
                    "tasks" to c.tasks.map { mapOf("taskId" to it.id, "patrolCheckPointId" to c.id, "title" to it.title, "notes" to it.notes) },
                )
            },
        )
    }

    route("POST", "api/app/v2/officer/find") { call ->
        val pin = call.json().str("Pin")
        envelope(officers.filter { officerPins[it.id] == pin })
    }
    route("POST", "api/app/v2/patrol/officer/verify") { call ->
        val body = call.json()
        val officer = officers.firstOrNull { it.id == body.int("OfficerId") }
        if (officer == null || officerPins[officer.id] != body.str("Pin")) {
            envelopeError("Incorrect PIN for the selected officer.")
        } else {
            val session = openOfficerSession(officer.id)
            // The app reads the expiry as London local time, without a zone.
            val expiresAt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                .format(officerSessions.getValue(session).expiresAt.atZone(ZoneId.of("Europe/London")))
            envelope(mapOf("officerSession" to session, "officerId" to officer.id, "officerName" to officer.name, "expiresAt" to expiresAt))
        }
    }
    route("POST", "api/app/v2/patrol/list/bysite") { call ->
        val siteIds = call.json().getAsJsonArray("siteIds")?.map { it.asInt }.orEmpty()
        val mine = siteIds.filter { it in call.user!!.siteIds }
        envelope(mapOf("userID" to call.user!!.id, "patrols" to patrols.filter { it.siteId in mine && !it.isSnap }.map(::patrolJson)))
    }
    route("GET", "api/app/v2/patrol/snap/{siteId}") { call ->
        val siteId = call.params[0].toIntOrNull()
        val (_, error) = officerOrError(call.header("X-Officer-Session"))
        when {
            error != null -> error
            siteId == null || siteId !in call.user!!.siteIds -> envelopeError("Unknown site.")
            else -> {
                val snap = synchronized(patrols) {
                    patrols.firstOrNull { it.siteId == siteId && it.isSnap }
                        ?: StubBackend.Patrol(nextId(), "Snap Patrol", siteId, isSnap = true).also { patrols += it }
                }
                envelope(patrolJson(snap))
            }
        }
    }

    /** A new checkpoint at the end of the patrol's sequence, as learn mode adds it. */
    fun addCheckpoint(patrolId: Int, tagId: String, name: String): StubBackend.Checkpoint = synchronized(checkpoints) {
        val sequence = (checkpoints.filter { it.patrolId == patrolId }.maxOfOrNull { it.sequence } ?: 0) + 1
        StubBackend.Checkpoint(nextId(), patrolId, tagId, name, sequence).also { checkpoints += it }
    }

    fun submitScan(call: StubBackend.Call, officerId: Int?): StubBackend.Reply {
        val body = call.json()
        val patrolId = body.int("PatrolId")
        if (patrols.none { it.id == patrolId }) return envelopeError("Unknown patrol $patrolId.")
        val scanTime = body.str("ScanTime")
        if (scanTime.isNullOrBlank()) return envelopeError("ScanTime is required.")
        var checkpointId = body.int("PatrolCheckPointId")
        // A learn-mode tag queued offline comes as a -NEW-TAG- scan of checkpoint 0: add it now.
        if (checkpointId == 0 && body.str("Notes") == "-NEW-TAG-") {
            checkpointId = addCheckpoint(patrolId, body.str("TagId").orEmpty(), body.str("TagName").orEmpty()).id
        }
        val id = nextId().toLong()
        scans[id] = StubBackend.Scan(
            id, patrolId, checkpointId, officerId, call.user!!.id, scanTime,
            body.str("TagId"), body.str("Notes"), tasks = body.get("Tasks")?.takeIf { !it.isJsonNull }?.toString(),
            occurrenceId = body.long("PatrolDutyOccurrenceId"), lat = body.get("Lat")?.asDouble ?: 0.0,
        )
        return envelope(id)
    }

    route("GET", "api/app/patrol/tag/lookup/{tagId}") { call ->
        val siteId = call.query["siteId"]?.toIntOrNull()
        val onSite = patrols.filter { it.siteId == siteId }.map { it.id }
        val known = checkpoints.firstOrNull { it.patrolId in onSite && it.tagId.equals(call.params[0], ignoreCase = true) }
        envelope(mapOf("exists" to (known != null), "name" to known?.name))
    }
    route("POST", "api/app/v2/patrol/tag/add") { call ->
        val body = call.json()
        val (_, error) = officerOrError(body.str("OfficerSession"))
        val patrolId = body.int("PatrolId")
        when {
            error != null -> error
            patrols.none { it.id == patrolId } -> envelopeError("Unknown patrol $patrolId.")
            body.str("TagId").isNullOrBlank() || body.str("Name").isNullOrBlank() -> envelopeError("TagId and Name are required.")
            else -> envelope(addCheckpoint(patrolId, body.str("TagId")!!, body.str("Name")!!).id)
        }
    }

    fun close(call: StubBackend.Call, officerId: Int?): StubBackend.Reply {
        val body = call.json()
        val patrolId = body.int("PatrolId")
        if (patrols.none { it.id == patrolId }) return envelopeError("Unknown patrol $patrolId.")
        val occurrenceId = body.long("PatrolDutyOccurrenceId")
        // A close that carries its duty completes that duty's occurrence.
        occurrenceId?.let { occurrences[it] }?.takeIf { it.patrolId == patrolId }?.status = "Completed"
        closes += StubBackend.Close(patrolId, officerId, call.user!!.id, body.str("Time").orEmpty(), body.str("Notes"), occurrenceId)
        return envelope("Patrol closed.")
    }

    fun gps(call: StubBackend.Call, officerId: Int?): StubBackend.Reply {
        val body = call.json()
        val patrolId = body.int("PatrolId")
        if (patrols.none { it.id == patrolId }) return envelopeError("Unknown patrol $patrolId.")
        gpsPoints += StubBackend.GpsPoint(
            patrolId, officerId, call.user!!.id, body.str("Time").orEmpty(),
            body.get("Lat")?.asDouble ?: 0.0, body.get("Lng")?.asDouble ?: 0.0,
        )
        return envelope(gpsPoints.size)
    }

    fun uploadPhoto(call: StubBackend.Call): StubBackend.Reply {
        val patrolId = call.params[0].toIntOrNull()
        val scan = call.params[1].toLongOrNull()?.let { scans[it] }
        if (scan == null || scan.patrolId != patrolId) return ok(mapOf("result" to "ERROR", "path" to null))
        val file = multipartFile(call) ?: return ok(mapOf("result" to "ERROR", "path" to null))
        scan.photos += StubBackend.Photo(file.first, file.second.size)
        return ok(mapOf("result" to "OK", "path" to "patrol/$patrolId/${scan.id}/${file.first}"))
    }

    route("POST", "api/app/v2/patrol/scan/submit") { call ->
        val (officer, error) = officerOrError(call.json().str("OfficerSession"))
        error ?: submitScan(call, officer)
    }
    route("POST", "api/app/patrol/scan/submit") { call ->
        if (call.json().int("UserID") != call.user!!.id) envelopeError("UserID does not match the signed-in user.")
        else submitScan(call, null)
    }
    route("POST", "api/app/v2/patrol/close") { call ->
        val (officer, error) = officerOrError(call.json().str("OfficerSession"))
        error ?: close(call, officer)
    }
    route("POST", "api/app/patrol/close") { call ->
        val body = call.json()
        when {
            body.int("UserID") != call.user!!.id -> envelopeError("UserID does not match the signed-in user.")
            body.str("PIN") !in officerPins.values -> envelopeError("Incorrect PIN.")
            else -> close(call, null)
        }
    }
    route("POST", "api/app/v2/patrol/gps/submit") { call ->
        val (officer, error) = officerOrError(call.json().str("OfficerSession"))
        error ?: gps(call, officer)
    }
    route("POST", "api/app/patrol/gps/submit") { call ->
        if (call.json().int("UserID") != call.user!!.id) envelopeError("UserID does not match the signed-in user.")
        else gps(call, null)
    }
    route("POST", "api/app/v2/patrol/photo/upload/{patrolId}/{logId}") { call ->
        if (officerFor(call.header("X-Officer-Session")) == null) status(403, "Unknown officer session")
        else uploadPhoto(call)
    }
    route("POST", "api/app/patrol/photo/upload/{patrolId}/{logId}") { call -> uploadPhoto(call) }
}

/** The first file part of a multipart/form-data body: its file name and bytes. */
internal fun multipartFile(call: StubBackend.Call): Pair<String, ByteArray>? {
    // Unlike a full multipart/form-data parser, which gives every part, this returns only the
    // first part that has a filename, so later file parts in the same body are ignored. The
    // boundary is taken as everything after boundary= with its quotes trimmed, so a parameter that
    // follows it in Content-Type would become part of the boundary.
    val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
        ?: return null
    // ISO-8859-1 maps every byte to one char, so offsets in the text are offsets in the bytes.
    val text = call.bytes.toString(Charsets.ISO_8859_1)
    for (part in text.split("--$boundary").drop(1)) {
        val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
        val name = Regex("filename=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: continue
        val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
        return name to content.toByteArray(Charsets.ISO_8859_1)
    }
    return null
}
