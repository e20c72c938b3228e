/*
 * STAND-IN (part of StubBackend): the site form endpoints, answered in SiteFormApiResult form
 * (result, data, totalRecords). Forms are seeded on the users' sites; between them they use every
 * question type, each condition operator, required questions, documents, an anonymous and a
 * multi-officer form. A response keeps its answers and the photo and signature bytes decoded from
 * their data URLs, and a repeated submissionUuid gives back the response it first made.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.util.Base64

/** A question with SiteFormQuestionDto's keys; [sectionName] groups questions on screen. */
class SiteQuestion(
    val id: Int, val questionText: String, val sectionName: String? = null, val sortOrder: Int = 0,
    val yesNoEnabled: Boolean = false, val commentEnabled: Boolean = false, val multipleChoiceEnabled: Boolean = false,
    val multipleChoiceOptions: String? = null, val rankEnabled: Boolean = false, val dateEnabled: Boolean = false,
    val photoEnabled: Boolean = false, val signatureEnabled: Boolean = false, val documentEnabled: Boolean = false,
    val documentFileName: String? = null, val conditionQuestionId: Int? = null, val conditionOperator: String? = null,
    val conditionValue: String? = null, val required: Boolean = false,
)

class SiteForm(
    val id: Int, val title: String, val siteId: Int, val questions: List<SiteQuestion>,
    val introductoryNote: String? = null, val anonymous: Boolean = false, val multipleOfficer: Boolean = false,
)

class SiteAnswer(val answerId: Int, val questionId: Int, val json: JsonObject, val photo: ByteArray?, val signature: ByteArray?)

class SiteFormResponse(
    val id: Int, val formId: Int, val userId: Int, val uuid: String?, val notes: String?, val officerIds: List<Int>,
    val employeeId: Int?, val answers: List<SiteAnswer>, val completedOn: String,
)

internal fun seedSiteForms(): List<SiteForm> {
    val walk = SiteForm(1201, "Site Safety Walk", 10, listOf(
        SiteQuestion(101, "Is the main gate locked?", "Entrance", 1, yesNoEnabled = true, required = true),
        SiteQuestion(102, "Describe the gate fault", "Entrance", 2, commentEnabled = true, required = true,
            conditionQuestionId = 101, conditionOperator = "YesNoEquals", conditionValue = "false"),
        SiteQuestion(103, "Which hazards did you see?", "Yard", 3, multipleChoiceEnabled = true, multipleChoiceOptions = "Slip, Trip, Fire"),
        SiteQuestion(104, "Photograph the fire hazard", "Yard", 4, photoEnabled = true, required = true,
            conditionQuestionId = 103, conditionOperator = "MultipleChoiceContains", conditionValue = "Fire"),
        SiteQuestion(105, "Rate the housekeeping", "Yard", 5, rankEnabled = true),
        SiteQuestion(106, "What needs cleaning first?", "Yard", 6, commentEnabled = true,
            conditionQuestionId = 105, conditionOperator = "RankEquals", conditionValue = "1"),
        SiteQuestion(107, "Date of the last fire drill", "Records", 7, dateEnabled = true),
        SiteQuestion(108, "Have you read the site rules?", "Records", 8, yesNoEnabled = true, documentEnabled = true, documentFileName = "Site Rules.pdf"),
        SiteQuestion(109, "Supervisor signature", "Sign-off", 9, signatureEnabled = true, required = true),
    ), introductoryNote = "Walk the whole site before answering.")
    val visitors = SiteForm(1202, "Visitor Log Check", 10, listOf(
        SiteQuestion(201, "Was the visitor log complete?", sortOrder = 1, yesNoEnabled = true, required = true),
        SiteQuestion(202, "Check against the floor plan", sortOrder = 2, commentEnabled = true, documentEnabled = true, documentFileName = "Floor Plan.png"),
        SiteQuestion(203, "Read the visitor policy", sortOrder = 3, documentEnabled = true, documentFileName = "Visitor Policy.pdf"),
    ), anonymous = true)
    val briefing = SiteForm(1203, "Team Briefing", 11, listOf(
        SiteQuestion(301, "Was everyone briefed?", sortOrder = 1, yesNoEnabled = true, commentEnabled = true),
    ), multipleOfficer = true)
    val simple = listOf(
        "Fire Door Inspection" to 10, "Lighting Survey" to 11, "Car Park Check" to 11, "CCTV Review" to 10,
        "Key Audit" to 10, "Lock-up Check" to 11, "Alarm Test" to 10, "Waste Area Check" to 11, "Depot Fuel Check" to 12,
        "Depot Gate Review" to 12,
    ).mapIndexed { i, (title, site) -> SiteForm(1204 + i, title, site, listOf(SiteQuestion(400 + i, "$title done?", yesNoEnabled = true))) }
    return listOf(walk, visitors, briefing) + simple
}

/** A one-page PDF with a line of text, its cross-reference offsets counted as it is written. */
internal fun siteRulesPdf(): ByteArray {
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "BT /F1 12 Tf 20 50 Td (Site rules) Tj ET".let { "<< /Length ${it.length} >>\nstream\n$it\nendstream" },
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

/** A 1x1 PNG, for the image document. */
private val floorPlanPng: ByteArray = Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC",
)

internal fun StubBackend.siteFormRoutes() {
    fun result(data: Any?, total: Int = 0) = ok(mapOf("result" to "SUCCESS", "data" to data, "totalRecords" to total))
    fun error(message: String) = ok(mapOf("result" to "ERROR", "data" to message))
    fun formOf(call: StubBackend.Call) = call.params[0].toIntOrNull()?.let { id -> siteForms.firstOrNull { it.id == id } }
        ?.takeIf { it.siteId in call.user!!.siteIds }
    fun siteName(id: Int) = sites.first { it.id == id }.name
    fun dataUrlBytes(value: String?) = value?.takeIf { it.startsWith("data:") }?.let { Base64.getDecoder().decode(it.substringAfter(",")) }

    route("GET", "api/siteforms/list") { call ->
        val title = call.query["title"]?.trim().orEmpty()
        val mine = siteForms.filter { it.siteId in call.user!!.siteIds && it.title.contains(title, ignoreCase = true) }
        val start = call.query["start"]?.toIntOrNull() ?: 0
        val length = call.query["length"]?.toIntOrNull() ?: 10
        result(mine.drop(start).take(length).map { f ->
            val site = sites.first { it.id == f.siteId }
            mapOf(
                "id" to f.id, "title" to f.title, "siteId" to f.siteId, "siteName" to site.name, "branchId" to site.parentId,
                "branchName" to branches.first { it.id == site.parentId }.name,
                "responseCount" to siteFormResponses.values.count { it.formId == f.id },
            )
        }, mine.size)
    }
    route("GET", "api/siteforms/{id}") { call ->
        val form = formOf(call)
        if (form == null) error("Form not found.")
        else result(mapOf(
            "id" to form.id, "title" to form.title, "introductoryNote" to form.introductoryNote, "siteId" to form.siteId,
            "siteName" to siteName(form.siteId), "multipleOfficer" to form.multipleOfficer, "anonymous" to form.anonymous,
            "questions" to form.questions,
        ))
    }
    route("POST", "api/siteforms/{id}/respond") { call ->
        val form = formOf(call)
        val body = call.json()
        val uuid = body.get("submissionUuid")?.asString
        val earlier = siteFormResponses.values.firstOrNull { uuid != null && it.uuid == uuid && it.formId == form?.id }
        val answers = body.getAsJsonArray("answers")?.map { it.asJsonObject }.orEmpty()
        when {
            form == null -> error("Form not found.")
            earlier != null -> result(mapOf("id" to earlier.id, "siteFormId" to form.id, "siteFormTitle" to form.title))
            answers.isEmpty() || answers.any { a -> form.questions.none { it.id == a.get("questionId")?.asInt } } ->
                error("Answers must be given for this form's questions.")
            else -> {
                val response = SiteFormResponse(
                    nextId(), form.id, call.user!!.id, uuid, body.get("notes")?.asString,
                    body.getAsJsonArray("officerIds")?.map { it.asInt }.orEmpty(), body.get("employeeId")?.asInt,
                    answers.map { a ->
                        SiteAnswer(nextId(), a.get("questionId").asInt, a, dataUrlBytes(a.get("photoData")?.asString), dataUrlBytes(a.get("signatureData")?.asString))
                    },
                    now().toString(),
                )
                siteFormResponses[response.id] = response
                result(mapOf("id" to response.id, "siteFormId" to form.id, "siteFormTitle" to form.title))
            }
        }
    }
    route("GET", "api/siteforms/responses/{responseId}/mine") { call ->
        val response = call.params[0].toIntOrNull()?.let { siteFormResponses[it] }?.takeIf { it.userId == call.user!!.id }
        val form = response?.let { r -> siteForms.first { it.id == r.formId } }
        if (response == null || form == null) error("Response not found.")
        else {
            val sections = form.questions.mapNotNull { it.sectionName }.distinct()
            result(mapOf(
                "id" to response.id, "siteFormId" to form.id, "siteFormTitle" to form.title, "siteId" to form.siteId,
                "siteName" to siteName(form.siteId), "submittedByUserId" to response.userId,
                "submittedByName" to users.first { it.id == response.userId }.name, "completedOn" to response.completedOn,
                "notes" to response.notes, "officerNames" to response.officerIds.mapNotNull { id -> officers.firstOrNull { it.id == id }?.name }.joinToString(", "),
                "employeeName" to officers.firstOrNull { it.id == response.employeeId }?.name,
                "answers" to response.answers.map { a ->
                    val question = form.questions.first { it.id == a.questionId }
                    val base = "api/siteforms/responses/${response.id}/answers/${a.answerId}/media"
                    listOf("yesNo", "comment", "multipleChoiceOptions", "rankValue", "dateField")
                        .associateWith { key -> a.json.get(key)?.takeIf { !it.isJsonNull } }
                        .plus(mapOf(
                            "answerId" to a.answerId, "questionId" to a.questionId, "questionText" to question.questionText,
                            "section" to question.sectionName, "sectionSortOrder" to question.sectionName?.let { sections.indexOf(it) },
                            "photoUrl" to a.photo?.let { "$base/photo" }, "signatureUrl" to a.signature?.let { "$base/signature" },
                        ))
                },
            ))
        }
    }
    route("GET", "api/siteforms/responses/{responseId}/answers/{answerId}/media/{kind}") { call ->
        val response = call.params[0].toIntOrNull()?.let { siteFormResponses[it] }?.takeIf { it.userId == call.user!!.id }
        val answer = response?.answers?.firstOrNull { it.answerId == call.params[1].toIntOrNull() }
        val bytes = when (call.params[2]) { "photo" -> answer?.photo; "signature" -> answer?.signature; else -> null }
        if (bytes == null) status(404, "No such media") else StubBackend.Reply(200, "", "image/jpeg", bytes)
    }
    route("GET", "api/siteforms/document/{formId}/{questionId}") { call ->
        val question = formOf(call)?.questions?.firstOrNull { it.id == call.params[1].toIntOrNull() && it.documentEnabled }
        when (question?.documentFileName?.substringAfterLast('.')) {
            "pdf" -> StubBackend.Reply(200, "", "application/pdf", siteRulesPdf())
            "png" -> StubBackend.Reply(200, "", "image/png", floorPlanPng)
            else -> status(404, "No such document")
        }
    }
}
