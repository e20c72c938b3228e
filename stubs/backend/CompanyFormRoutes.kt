/*
 * STAND-IN (part of StubBackend): the company forms ("covid" batch) endpoints. Seeded forms, each
 * with its questions in order; an answer header is created by the first saved answer and holds
 * the header picks, the answers by question and how far the user has got (its cursor).
 */
package stubs.backend

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class CompanyForm(val id: Int, val subject: String, val intro: String, val multipleOfficer: Boolean, val questions: List<CompanyQuestion>) {
    @Volatile var totalCompleted = 0
}

class CompanyQuestion(
    val id: Int, val text: String, val section: String, val yesNo: Boolean = false, val comment: Boolean = false,
    val date: Boolean = false, val options: String? = null, val rank: Boolean = false, val videoUrl: String? = null,
)

class CompanyAnswerHeader(
    val id: Int, val formId: Int, val userId: Int, val branchId: Int, val siteId: Int, val officerIds: String, val employeeId: Int,
) {
    /** Answers by question id, as sent (the request's keys). */
    val answers = ConcurrentHashMap<Int, JsonObject>()
    /** Index of the question the user is on. */
    @Volatile var cursor = 0
    @Volatile var completed = false
    @Volatile var finalised = false
}

internal fun StubBackend.companyFormRoutes() {
    fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    fun JsonObject.int(key: String): Int = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0

    fun questionJson(header: CompanyAnswerHeader?, formId: Int, q: CompanyQuestion): Map<String, Any?> {
        val answer = header?.answers?.get(q.id)
        return mapOf(
            "id" to q.id, "headerID" to formId, "questionText" to q.text, "section" to q.section,
            "yesNoEnabled" to q.yesNo, "commentEnabled" to q.comment, "videoEnabled" to (q.videoUrl != null),
            "dateEnabled" to q.date, "multipleChoiceEnabled" to (q.options != null), "multipleChoiceOptions" to q.options,
            "rankEnabled" to q.rank, "videoURL" to q.videoUrl,
            "answer" to answer?.let {
                mapOf(
                    "yesNo" to it.get("YesNo")?.takeIf { v -> !v.isJsonNull }?.asBoolean, "comments" to it.str("Comments"),
                    "multipleChoiceOptions" to it.str("MultipleChoiceOptions"),
                    "rankValue" to it.get("RankValue")?.takeIf { v -> !v.isJsonNull }?.asInt, "dateFieldText" to it.str("DateField"),
                )
            },
        )
    }

    fun step(header: CompanyAnswerHeader?, form: CompanyForm, index: Int): StubBackend.Reply =
        ok(mapOf("result" to "success", "data" to form.questions.getOrNull(index)?.let { questionJson(header, form.id, it) }, "otherdata" to (header?.id ?: 0)))

    route("GET", "api/covid/batch/list") { call ->
        val title = call.query["title"].orEmpty()
        val matching = companyForms.filter { it.subject.contains(title, ignoreCase = true) }
        val start = call.query["start"]?.toIntOrNull() ?: 0
        val length = call.query["length"]?.toIntOrNull() ?: 10
        ok(mapOf(
            "data" to matching.drop(start).take(length).map { mapOf("id" to it.id, "subject" to it.subject, "totalCompleted" to it.totalCompleted) },
            "recordsFiltered" to matching.size,
        ))
    }
    route("GET", "api/covid/batch/get/{id}") { call ->
        val form = companyForms.firstOrNull { it.id == call.params[0].toIntOrNull() }
        if (form == null) ok(mapOf("result" to "error", "data" to null))
        else ok(mapOf("result" to "success", "data" to mapOf(
            "id" to form.id, "subject" to form.subject, "introductoryNote" to form.intro, "multipleOfficer" to form.multipleOfficer,
        )))
    }
    route("POST", "api/covid/next/question/item/get") { call ->
        val body = call.json()
        val form = companyForms.firstOrNull { it.id == body.int("HeaderID") }
        val answer = body.getAsJsonArray("Answers")?.firstOrNull()?.asJsonObject
        var header = answerHeaders[body.int("ID")]
        when {
            form == null -> ok(mapOf("result" to "error", "data" to "Unknown form."))
            answer == null -> step(header, form, header?.cursor ?: 0)
            form.questions.none { it.id == answer.int("QuestionItemID") } -> ok(mapOf("result" to "error", "data" to "Unknown question."))
            else -> {
                if (header == null) {
                    header = CompanyAnswerHeader(
                        nextId(), form.id, call.user!!.id, body.int("BranchID"), body.int("SiteID"),
                        body.str("OfficerID").orEmpty(), body.int("EmployeeID"),
                    )
                    answerHeaders[header.id] = header
                }
                val index = form.questions.indexOfFirst { it.id == answer.int("QuestionItemID") }
                header.answers[form.questions[index].id] = answer
                header.cursor = index + 1
                step(header, form, header.cursor)
            }
        }
    }
    route("POST", "api/covid/previous/question/item/get") { call ->
        val body = call.json()
        val header = answerHeaders[body.int("ID")]
        val form = companyForms.firstOrNull { it.id == body.int("HeaderID") }
        if (header == null || form == null || header.formId != form.id) ok(mapOf("result" to "error", "data" to "Unknown answer header."))
        else {
            header.cursor = (header.cursor - 1).coerceAtLeast(0)
            step(header, form, header.cursor)
        }
    }
    route("GET", "api/covid/batch/answers") { call ->
        val header = call.query["completionId"]?.toIntOrNull()?.let { answerHeaders[it] }
        val form = header?.let { h -> companyForms.first { it.id == h.formId } }
        val answered = form?.questions?.take(header.cursor)?.mapNotNull { q ->
            header.answers[q.id]?.let { a ->
                mapOf(
                    "question" to q.text, "section" to q.section, "yesNo" to a.get("YesNo")?.takeIf { !it.isJsonNull }?.asBoolean,
                    "dateFieldText" to a.str("DateField"), "multipleChoiceOptions" to a.str("MultipleChoiceOptions"),
                    "rankValue" to a.get("RankValue")?.takeIf { !it.isJsonNull }?.asInt, "comments" to a.str("Comments"),
                )
            }
        }
        ok(mapOf("result" to "success", "data" to mapOf("answers" to answered.orEmpty())))
    }
    route("POST", "api/covid/batch/complete") { call ->
        val body = call.json()
        val header = answerHeaders[body.int("AnswerHeaderId")]
        if (header == null || header.formId != body.int("QuestionHeaderId")) ok(mapOf("result" to "error", "data" to "Unknown answer header."))
        else {
            header.completed = true
            ok(mapOf("result" to "success"))
        }
    }
    route("GET", "api/QuestionaireSurvey/Completed/{formId}") { call ->
        val header = call.query["answerHeaderID"]?.toIntOrNull()?.let { answerHeaders[it] }
        val form = companyForms.firstOrNull { it.id == call.params[0].toIntOrNull() }
        if (header == null || form == null || header.formId != form.id || !header.completed) status(400, "Not a completed answer header.")
        else {
            if (!header.finalised) form.totalCompleted++
            header.finalised = true
            ok(mapOf("result" to "success"))
        }
    }
}

/** Twelve seeded forms: each kind of question in several, one for several officers. */
internal fun seedCompanyForms(): List<CompanyForm> {
    var qid = 9_100
    fun q(text: String, section: String, yesNo: Boolean = false, comment: Boolean = false, date: Boolean = false,
          options: String? = null, rank: Boolean = false, video: String? = null) =
        CompanyQuestion(qid++, text, section, yesNo, comment, date, options, rank, video)
    val subjects = listOf(
        "Vehicle Inspection", "Fire Safety Check", "Uniform Standards", "Training Feedback", "Site Induction",
        "Lone Worker Review", "Equipment Return", "Incident Debrief", "Customer Satisfaction", "Health Questionnaire",
        "First Aid Kit Audit", "Shift Handover",
    )
    return subjects.mapIndexed { i, subject ->
        CompanyForm(
            id = 801 + i, subject = subject, intro = "Please answer each question honestly.", multipleOfficer = i == 11,
            questions = listOf(
                q("Is everything in order?", "General", yesNo = true, comment = true),
                q("Date of the check", "General", date = true),
                q("Which items were checked?", "Details", options = "Lights,Tyres,Brakes"),
                q("Rate the overall condition", "Details", rank = true),
                q("Any other comments?", "Summary", comment = true, video = if (i == 0) "videos/briefing.mp4" else null),
            ).let { if (i % 3 == 1) it.take(2) else it },
        )
    }
}
