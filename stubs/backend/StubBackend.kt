/*
 * STAND-IN: a small working replacement for the CIS Patrol app's backend, which can't be had here.
 * It is written from the app's own callers (data/network/ApiService.kt, the DTOs in data/model,
 * ApiEnvelope, JwtClaims, SessionRenewer, TokenAuthenticator) and keeps its data in memory, seeded
 * with a few users, branches, sites, officers and patrol duties of its own. Every answer is
 * computed from the request and that store. It binds 127.0.0.1 on a free port; tests and the
 * README's start command run it in-process and point the app at it with -Dcis.api.baseUrl.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StubBackend : AutoCloseable {

    /** Lifetime of a token minted by login or renew; 0 makes every new token expire at once. */
    @Volatile var tokenLifetimeSeconds: Long = 3_600

    /** How long after its expiry a token may still be renewed; 0 refuses every expired one. */
    @Volatile var renewGraceSeconds: Long = 7 * 24 * 3_600

    /** The server's clock, so that a test can move time on. */
    @Volatile var now: () -> Instant = { Instant.now() }

    /** Requests whose path this matches are dropped unanswered, as if the network had failed. */
    @Volatile var unreachable: (String) -> Boolean = { false }

    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableListOf<Route>()
    private val secret = SecretKeySpec(ByteArray(32) { (it * 7 + 3).toByte() }, "HmacSHA256")
    private val ids = AtomicInteger(1_000)

    // ---- the store ----

    data class User(
        val id: Int, val username: String, val password: String, val name: String, val code: String,
        val siteIds: Set<Int>, val roles: Set<String>,
    )
    data class Item(val id: Int, val code: String, val name: String, val parentId: Int = 0, val employeeNumber: String? = null)
    data class Patrol(val id: Int, val name: String, val siteId: Int, val isSnap: Boolean = false)
    data class Task(val id: Int, val title: String, val notes: String? = null)
    data class Checkpoint(
        val id: Int, val patrolId: Int, val tagId: String, val name: String, val sequence: Int,
        val forceSequence: Boolean = false, val tasks: List<Task> = emptyList(),
    )
    data class Occurrence(val id: Long, val patrolId: Int, val dueAt: Instant, var status: String, var remindedAt: Instant? = null)
    data class Session(val userId: Int, val expiresAt: Instant)
    data class Device(val userId: Int, val fcmToken: String, val platform: String)
    data class Ticket(val id: String, val userId: Int, val email: String, val subject: String, val description: String)
    data class OfficerSession(val officerId: Int, val expiresAt: Instant)
    data class Photo(val fileName: String, val size: Int)
    data class Scan(
        val id: Long, val patrolId: Int, val checkpointId: Int, val officerId: Int?, val userId: Int,
        val scanTime: String, val tagId: String?, val notes: String?, val photos: MutableList<Photo> = mutableListOf(),
        val tasks: String? = null, val occurrenceId: Long? = null, val lat: Double = 0.0,
    )
    data class Close(
        val patrolId: Int, val officerId: Int?, val userId: Int, val time: String, val notes: String?,
        val occurrenceId: Long? = null,
    )
    data class GpsPoint(val patrolId: Int, val officerId: Int?, val userId: Int, val time: String, val lat: Double, val lng: Double)

    val users = listOf(
        User(1, "officer", "patrol123", "Olivia Officer", "OF001", setOf(10, 11),
            setOf("isAppUser", "isAppUserV2", "isAppUserPatrol", "isFormsApp", "isSiteForms")),
        User(2, "manager", "manage456", "Marcus Manager", "MG002", setOf(10, 11, 12),
            setOf("isAppUser", "isAppUserV2", "isAppUserIM", "isAppAssetManager", "isDm1App", "isDm2App",
                "isSiteForms", "isFormsApp", "isAppUserPatrol", "isAppUserPatrolLearnMode")),
    )
    val branches = listOf(Item(1, "NTH", "North Branch"), Item(2, "STH", "South Branch"))
    val sites = listOf(
        Item(10, "HQ", "Harbour Quay", parentId = 1),
        Item(11, "RP", "Riverside Plaza", parentId = 1),
        Item(12, "WD", "Westgate Depot", parentId = 2),
    )
    val officers = listOf(
        Item(101, "OF001", "Olivia Officer", employeeNumber = "E1001"),
        Item(102, "OF002", "Sam Sentry", employeeNumber = "E1002"),
        Item(103, "OF003", "Priya Patel", employeeNumber = "E1003"),
    )
    /** Each officer's PIN, by officer id. */
    val officerPins = mapOf(101 to "111111", 102 to "222222", 103 to "333333")
    /** The seeded patrols, then each site's snap patrol once it is first asked for. */
    val patrols: MutableList<Patrol> = CopyOnWriteArrayList(listOf(
        Patrol(501, "Perimeter Walk", 10), Patrol(502, "Car Park Sweep", 11), Patrol(503, "Yard Check", 12),
    ))
    /** The patrols' checkpoints, in sequence; learn mode adds to them. */
    val checkpoints: MutableList<Checkpoint> = CopyOnWriteArrayList(listOf(
        Checkpoint(601, 501, "04A1B2C3", "Main Gate", 1),
        Checkpoint(602, 501, "04D4E5F6", "Loading Bay", 2, forceSequence = true),
        Checkpoint(603, 501, "04071829", "Server Room", 3, tasks = listOf(
            Task(701, "Door locked", "Check the server room door is locked."),
            Task(702, "Temperature normal", "Read the wall thermometer."),
        )),
        Checkpoint(611, 502, "04AA0001", "Level 1 Ramp", 1),
        Checkpoint(612, 502, "04AA0002", "Level 2 Stairwell", 2),
        Checkpoint(621, 503, "04BB0001", "Yard Gate", 1),
    ))
    val occurrences = ConcurrentHashMap<Long, Occurrence>()
    val sessions = ConcurrentHashMap<String, Session>()
    val devices = ConcurrentHashMap<String, Device>()
    val tickets = ConcurrentHashMap<String, Ticket>()
    val officerSessions = ConcurrentHashMap<String, OfficerSession>()
    val scans = ConcurrentHashMap<Long, Scan>()
    val closes: MutableList<Close> = Collections.synchronizedList(mutableListOf())
    val gpsPoints: MutableList<GpsPoint> = Collections.synchronizedList(mutableListOf())
    val companyForms: List<CompanyForm> = seedCompanyForms()
    /** Company form answer headers by id (CompanyFormRoutes.kt). */
    val answerHeaders = ConcurrentHashMap<Int, CompanyAnswerHeader>()
    val incidentQuestions: List<IncidentQuestion> = seedIncidentQuestions()
    /** Incident reports by id (IncidentRoutes.kt). */
    val incidentReports = ConcurrentHashMap<Int, IncidentReport>()
    /** Saved duty manager logs by id (DutyManagerRoutes.kt). */
    val dutyManagerLogs = ConcurrentHashMap<Int, DutyManagerLog>()
    val siteForms: List<SiteForm> = seedSiteForms()
    /** Site form responses by id (SiteFormRoutes.kt). */
    val siteFormResponses = ConcurrentHashMap<Int, SiteFormResponse>()
    /** Assets, seeded and as the app creates them (AssetRoutes.kt). */
    val assets: MutableList<Asset> = CopyOnWriteArrayList(seedAssets())
    /** Asset check-ins and check-outs by id, with their photos. */
    val assetMovements = ConcurrentHashMap<Int, AssetMovement>()

    init {
        // Duties around the server's start: three a patrol in the past (for reminder history) and
        // three ahead of it.
        val start = now().truncatedTo(ChronoUnit.HOURS)
        var next = 9_000L
        for (patrol in patrols.toList()) for (step in listOf(-240L, -60L, -4L, 2L, 6L, 30L)) {
            val due = start.plus(step + patrol.id % 3, ChronoUnit.HOURS)
            val occurrence = Occurrence(next++, patrol.id, due, if (step < 0) "Completed" else "Scheduled")
            if (step < 0) occurrence.remindedAt = due.minus(15, ChronoUnit.MINUTES)
            occurrences[occurrence.id] = occurrence
        }
        shellRoutes()
        patrolRoutes()
        companyFormRoutes()
        incidentRoutes()
        dutyManagerRoutes()
        assetRoutes()
        siteFormRoutes()
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        server.createContext("/") { exchange -> handle(exchange) }
    }

    /** The base URL the app is pointed at (ends in "/"). */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): StubBackend = apply { server.start() }

    override fun close() = server.stop(0)

    // ---- routing ----

    class Call(
        val params: List<String>, val query: Map<String, String>, val bytes: ByteArray,
        val headers: Map<String, String>, val user: User?, val bearer: String?,
    ) {
        val body: String get() = bytes.toString(Charsets.UTF_8)
        fun json(): JsonObject = runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }
        fun header(name: String): String? = headers[name.lowercase()]
    }

    /** [bytes] is what is sent: the body's text, or a file's bytes. */
    class Reply(
        val status: Int, val body: String, val contentType: String = "application/json; charset=utf-8",
        val bytes: ByteArray = body.toByteArray(Charsets.UTF_8),
    )

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Call) -> Reply)

    /** Adds an endpoint; `{x}` in [path] matches one path segment, handed on in Call.params. */
    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Reply) {
        val pattern = Regex(path.split("/").joinToString("/") { if (it.startsWith("{")) "([^/]+)" else Regex.escape(it) })
        routes += Route(method, pattern, auth, handler)
    }

    fun ok(value: Any?): Reply = Reply(200, gson.toJson(value))
    fun envelope(data: Any?): Reply = ok(mapOf("result" to "SUCCESS", "data" to data))
    fun envelopeError(message: String): Reply = ok(mapOf("result" to "ERROR", "data" to message))
    fun status(code: Int, message: String): Reply = Reply(code, gson.toJson(mapOf("error" to message)))
    fun nextId(): Int = ids.incrementAndGet()

    /** Opens an officer's patrol session (as PIN verification does) and returns its key. */
    fun openOfficerSession(officerId: Int, lifetimeSeconds: Long = 8 * 3_600): String =
        UUID.randomUUID().toString().also { officerSessions[it] = OfficerSession(officerId, now().plusSeconds(lifetimeSeconds)) }

    /** The officer of a known, unexpired session key, else null. */
    fun officerFor(session: String?): Int? =
        session?.let { officerSessions[it] }?.takeIf { now().isBefore(it.expiresAt) }?.officerId

    private fun handle(exchange: HttpExchange) {
        if (unreachable(exchange.requestURI.rawPath.trimStart('/'))) return exchange.close()
        val reply = try {
            val path = exchange.requestURI.rawPath.trimStart('/')
            val method = exchange.requestMethod.uppercase()
            val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val body = exchange.requestBody.readBytes()
            val match = routes.firstNotNullOfOrNull { r -> r.pattern.matchEntire(path)?.takeIf { r.method == method }?.let { r to it } }
            if (match == null) {
                status(404, "No route for $method /$path")
            } else {
                val (route, found) = match
                val bearer = headers["authorization"]?.removePrefix("Bearer ")?.trim()
                val user = bearer?.let { userFor(it) }
                if (route.auth && user == null) {
                    status(401, "Unauthorized")
                } else {
                    val params = found.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
                    route.handler(Call(params, query, body, headers, user, bearer))
                }
            }
        } catch (e: Exception) {
            status(500, e.toString())
        }
        val bytes = reply.bytes
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // ---- auth ----

    /** The signed-in user for a bearer that is known and not expired, else null. */
    fun userFor(token: String): User? {
        val session = sessions[token] ?: return null
        if (!now().isBefore(session.expiresAt)) return null
        return users.firstOrNull { it.id == session.userId }
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Mints a signed JWT (HS256) whose `exp` claim is the session's expiry, and records it. */
    fun mintToken(user: User): String {
        val issued = now()
        val expires = issued.plusSeconds(tokenLifetimeSeconds)
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64(gson.toJson(mapOf(
            "sub" to user.id.toString(), "name" to user.name, "iat" to issued.epochSecond,
            "exp" to expires.epochSecond, "jti" to nextId(),
        )).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(secret) }
        val token = "$header.$payload.${b64(mac.doFinal("$header.$payload".toByteArray()))}"
        sessions[token] = Session(user.id, expires)
        return token
    }

    private fun loginResponse(user: User, token: String): Map<String, Any> {
        val flags = listOf(
            "isAppUser", "isAppUserV2", "isAppUserIM", "isAppUserPatrol", "isAppAssetManager",
            "isAppUserPatrolLearnMode", "isDm1App", "isDm2App", "isSiteForms", "isFormsApp",
        ).associateWith { it in user.roles }
        return linkedMapOf<String, Any>("id" to user.id, "name" to user.name, "code" to user.code) + flags + ("token" to token)
    }

    fun sitesOf(user: User) = sites.filter { it.id in user.siteIds }

    private fun iso(instant: Instant) = instant.truncatedTo(ChronoUnit.SECONDS).toString()

    // ---- the shell's endpoints ----

    private fun shellRoutes() {
        route("POST", "api/app/v2/login", auth = false) { call ->
            val body = call.json()
            val username = body.get("Username")?.asString.orEmpty()
            val password = body.get("Password")?.asString.orEmpty()
            val user = users.firstOrNull { it.username.equals(username, ignoreCase = true) }
            if (user == null || user.password != password) envelopeError("Invalid username or password.")
            else envelope(loginResponse(user, mintToken(user)))
        }
        route("POST", "api/app/renew", auth = false) { call ->
            val session = call.bearer?.let { sessions[it] }
            val user = session?.let { s -> users.firstOrNull { it.id == s.userId } }
            if (session == null || user == null || !now().isBefore(session.expiresAt.plusSeconds(renewGraceSeconds))) {
                status(401, "Session expired")
            } else {
                // The renewed token replaces the old one.
                sessions.remove(call.bearer)
                envelope(loginResponse(user, mintToken(user)))
            }
        }
        route("GET", "api/app/v2/list/site") { envelope(sites) }
        route("GET", "api/app/v2/list/site/mine") { call -> envelope(sitesOf(call.user!!)) }
        route("GET", "api/app/list/branch") { envelope(branches) }
        route("GET", "api/app/v2/list/branch") { envelope(branches) }
        route("GET", "api/app/list/officer") { envelope(officers) }
        route("GET", "api/app/v2/list/officer") { envelope(officers) }

        route("GET", "api/app/v2/patrolduty/upcoming") { call ->
            val take = call.query["take"]?.toIntOrNull() ?: 3
            val mine = call.user!!.siteIds
            val clock = now()
            ok(occurrences.values
                .filter { o -> o.status == "Scheduled" && o.dueAt.isAfter(clock) && patrols.first { it.id == o.patrolId }.siteId in mine }
                .sortedBy { it.dueAt }
                .take(take)
                .map { o ->
                    val patrol = patrols.first { it.id == o.patrolId }
                    mapOf(
                        "occurrenceId" to o.id, "patrolId" to patrol.id, "patrolName" to patrol.name,
                        "siteId" to patrol.siteId, "siteName" to sites.first { it.id == patrol.siteId }.name,
                        "dueAtUtc" to iso(o.dueAt), "status" to o.status,
                    )
                })
        }
        route("GET", "api/app/v2/patrolduty/occurrence/{occurrenceId}") { call ->
            val o = call.params[0].toLongOrNull()?.let { occurrences[it] }
            val patrol = o?.let { patrols.first { p -> p.id == it.patrolId } }
            if (o == null || patrol == null || patrol.siteId !in call.user!!.siteIds) {
                status(404, "No such duty")
            } else {
                ok(mapOf(
                    "id" to o.id, "patrolId" to patrol.id, "patrolName" to patrol.name, "siteId" to patrol.siteId,
                    "siteName" to sites.first { it.id == patrol.siteId }.name, "status" to o.status,
                ))
            }
        }
        route("GET", "api/app/v2/patrolduty/notifications") { call ->
            val since = now().minus(call.query["days"]?.toLongOrNull() ?: 7, ChronoUnit.DAYS)
            val mine = call.user!!.siteIds
            ok(occurrences.values
                .filter { o -> o.remindedAt?.isAfter(since) == true && patrols.first { it.id == o.patrolId }.siteId in mine }
                .sortedByDescending { it.remindedAt }
                .map { o ->
                    val patrol = patrols.first { it.id == o.patrolId }
                    mapOf(
                        "occurrenceId" to o.id, "patrolName" to patrol.name,
                        "siteName" to sites.first { it.id == patrol.siteId }.name,
                        "dueAtUtc" to iso(o.dueAt), "sentAtUtc" to iso(o.remindedAt!!),
                    )
                })
        }
        route("POST", "api/app/v2/patrolduty/device-token") { call ->
            val body = call.json()
            val deviceId = body.get("DeviceID")?.asString.orEmpty()
            val fcmToken = body.get("FcmToken")?.asString.orEmpty()
            if (deviceId.isBlank() || fcmToken.isBlank()) {
                status(400, "DeviceID and FcmToken are required")
            } else {
                devices[deviceId] = Device(call.user!!.id, fcmToken, body.get("Platform")?.asString ?: "Android")
                ok(mapOf("result" to "SUCCESS"))
            }
        }
        route("POST", "api/app/v2/patrolduty/device-token/deregister") { call ->
            val deviceId = call.json().get("DeviceID")?.asString.orEmpty()
            if (devices[deviceId]?.userId == call.user!!.id) devices.remove(deviceId)
            ok(mapOf("result" to "SUCCESS"))
        }
        route("POST", "api/app/support/ticket") { call ->
            val body = call.json()
            val fields = listOf("Email", "Subject", "Description").map { body.get(it)?.asString.orEmpty().trim() }
            when {
                fields.any { it.isEmpty() } -> ok(mapOf("result" to "ERROR", "error" to "Email, subject and description are required."))
                else -> {
                    val id = "CIS-${nextId()}"
                    tickets[id] = Ticket(id, call.user!!.id, fields[0], fields[1], fields[2])
                    ok(mapOf("result" to "SUCCESS", "ticketId" to id))
                }
            }
        }
    }
}
