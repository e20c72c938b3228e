/*
 * STAND-IN (part of StubBackend): the incident report (v2) endpoints under api/app/incidentv2/.
 * A seeded question graph that uses every input type; the first saved answer creates the report
 * from its header; each answer names the next question (a List's chosen option, else the
 * question's own), photos are kept with their answer, the last answer can be undone, and the
 * report is submitted. Every reply is an IncidentV2ApiResult (result, data, otherdata, reference).
 */
package stubs.backend

import com.google.gson.JsonObject
import java.util.Collections

class IncidentOption(val id: Int, val value: String, val next: Int?)

class IncidentQuestion(
    val id: Int, val text: String, val type: String, val next: Int? = null, val options: List<IncidentOption> = emptyList(),
    val sliderMin: Int? = null, val sliderMax: Int? = null, val sliderSteps: Int? = null, val sliderDefault: Int? = null,
)

class IncidentAnswer(val reportQuestionId: Int, val questionId: Int, val answer: String?, val answerId: Int?, val photos: MutableList<StubBackend.Photo> = mutableListOf())

class IncidentReport(val id: Int, val addedBy: Int, val siteId: Int, val branchId: Int, val officerId: Int, val reportDate: String?) {
    val answers: MutableList<IncidentAnswer> = Collections.synchronizedList(mutableListOf())
    @Volatile var submitted = false
}

/** Text then a List that branches: "Yes" asks about injuries, "No" goes straight to the date. */
internal fun seedIncidentQuestions(): List<IncidentQuestion> = listOf(
    IncidentQuestion(1, "Describe what happened", "Text", next = 2),
    IncidentQuestion(2, "Was anyone injured?", "List", options = listOf(IncidentOption(21, "Yes", 3), IncidentOption(22, "No", 4))),
    IncidentQuestion(3, "How many people were injured?", "Number", next = 5),
    IncidentQuestion(5, "When did the injured leave the site?", "DateTime", next = 6),
    IncidentQuestion(6, "Were the emergency services called?", "Checkbox", next = 9),
    IncidentQuestion(9, "Attach the first aid record", "File Upload", next = 4),
    IncidentQuestion(4, "When was it first noticed?", "Date", next = 7),
    IncidentQuestion(7, "How severe was it?", "Slider", next = 8, sliderMin = 1, sliderMax = 10, sliderSteps = 9, sliderDefault = 5),
    IncidentQuestion(8, "Photo of the scene", "Image Upload"),
)

internal fun StubBackend.incidentRoutes() {
    fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    fun JsonObject.int(key: String): Int = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0
    fun result(data: Any?, otherdata: Any? = null, reference: Any? = null) =
        ok(mapOf("result" to "OK", "data" to data, "otherdata" to otherdata, "reference" to reference))
    fun failure(message: String) = ok(mapOf("result" to "ERROR", "data" to message))

    fun questionJson(q: IncidentQuestion) = mapOf(
        "ID" to q.id, "Question" to q.text, "Header" to "Incident", "InputType" to q.type, "NextQuestionID" to q.next,
        "SliderValueMin" to q.sliderMin, "SliderValueMax" to q.sliderMax, "SliderValueSteps" to q.sliderSteps,
        "SliderValueDefault" to q.sliderDefault,
        "Options" to q.options.mapIndexed { i, o ->
            mapOf("ID" to o.id, "QuestionID" to q.id, "Value" to o.value, "SortOrder" to i, "NextQuestionID" to o.next)
        },
    )

    route("GET", "api/app/incidentv2/question/next/{id}") { call ->
        val id = call.params[0].toIntOrNull()
        val question = if (id == 0) incidentQuestions.first() else incidentQuestions.firstOrNull { it.id == id }
        if (question == null) failure("Unknown question $id.") else result(questionJson(question))
    }
    route("POST", "api/app/incidentv2/log/save") { call ->
        val body = call.json()
        val answer = body.getAsJsonArray("Answers")?.firstOrNull()?.asJsonObject
        val question = answer?.let { a -> incidentQuestions.firstOrNull { it.id == a.int("QuestionId") } }
        val existing = incidentReports[body.int("Id")]
        when {
            question == null -> failure("Unknown question.")
            body.int("Id") != 0 && existing == null -> failure("Unknown report ${body.int("Id")}.")
            body.int("Id") == 0 && (body.int("SiteId") == 0 || body.int("BranchId") == 0 || body.int("OfficerId") == 0) ->
                failure("Site, branch and officer are required.")
            question.type == "List" && question.options.none { it.id == answer.int("AnswerId") } -> failure("Choose one of the options.")
            else -> {
                val report = existing ?: IncidentReport(
                    nextId(), body.int("AddedBy"), body.int("SiteId"), body.int("BranchId"), body.int("OfficerId"), body.str("ReportDate"),
                ).also { incidentReports[it.id] = it }
                val stored = IncidentAnswer(nextId(), question.id, answer.str("Answer"), answer.get("AnswerId")?.takeIf { !it.isJsonNull }?.asInt)
                report.answers += stored
                val next = if (question.type == "List") question.options.first { it.id == stored.answerId }.next else question.next
                result(report.id, stored.reportQuestionId, next)
            }
        }
    }
    route("POST", "api/app/incidentv2/log/upload") { call ->
        val reportQuestionId = multipartField(call, "ID")?.trim()?.toIntOrNull()
        val answer = incidentReports.values.flatMap { it.answers.toList() }.firstOrNull { it.reportQuestionId == reportQuestionId }
        val file = multipartFile(call)
        if (answer == null || file == null) status(400, "ID and file are required.")
        else {
            answer.photos += StubBackend.Photo(file.first, file.second.size)
            result("incident/${answer.reportQuestionId}/${file.first}")
        }
    }
    route("GET", "api/app/incidentv2/log/lastquestion/delete/{id}") { call ->
        val id = call.params[0].toIntOrNull()
        val report = incidentReports.values.firstOrNull { r -> r.answers.any { it.reportQuestionId == id } }
        when {
            report == null -> failure("Unknown answer $id.")
            report.answers.last().reportQuestionId != id -> failure("Only the last answer can be undone.")
            else -> {
                report.answers.removeAt(report.answers.lastIndex)
                result(id)
            }
        }
    }
    route("POST", "api/app/incidentv2/log/submit") { call ->
        val report = incidentReports[call.json().int("Id")]
        if (report == null || report.answers.isEmpty()) failure("Nothing to submit.")
        else {
            report.submitted = true
            result(report.id)
        }
    }
}

/** The text of the multipart/form-data part named [name] (not a file part). */
internal fun multipartField(call: StubBackend.Call, name: String): String? {
    // As in multipartFile, the boundary is everything after boundary= with its quotes trimmed.
    // Unlike a full multipart/form-data parser, a part is picked by a name="..." substring in its
    // headers, and the first match wins. Its text is always decoded as UTF-8, whatever charset the
    // part declares.
    val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
        ?: return null
    for (part in call.bytes.toString(Charsets.UTF_8).split("--$boundary").drop(1)) {
        val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
        val headers = part.substring(0, headerEnd)
        if (headers.contains("name=\"$name\"") && !headers.contains("filename=")) {
            return part.substring(headerEnd + 4).removeSuffix("\r\n")
        }
    }
    return null
}
