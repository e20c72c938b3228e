/*
 * STAND-IN (part of StubBackend): the duty manager log endpoints. V1 has one seeded question set,
 * V2 a set per site; between them each ask* flag and photo rule occurs. A saved log keeps its
 * request as sent (version, header, answers) and the files uploaded for it.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.util.Collections

class DutyManagerLog(val id: Int, val version: String, val request: JsonObject) {
    val files: MutableList<StubBackend.Photo> = Collections.synchronizedList(mutableListOf())
}

/** A question as DutyManagerQuestion's PascalCase keys give it. */
private fun dmQuestion(
    id: Int, text: String, yesNo: Boolean = false, date: Boolean = false, comments: Boolean = false, photo: Boolean = false,
    dateRequired: Boolean = false, photoRequired: Boolean = false, onYes: Boolean = false, onNo: Boolean = false,
    dateLabel: String? = null, requiredMessage: String? = null,
): Map<String, Any?> = mapOf(
    "ID" to id, "Text" to text, "Category" to "Site visit", "Order" to id, "AskYesNo" to yesNo, "AskDateInput" to date,
    "AskComments" to comments, "AskPhoto" to photo, "DateRequired" to dateRequired, "PhotoRequired" to photoRequired,
    "PhotoOnYesRequired" to onYes, "PhotoOnNoRequired" to onNo, "DateInputLabel" to dateLabel, "RequiredFieldMessage" to requiredMessage,
)

internal val dutyManagerQuestionsV1 = listOf(
    dmQuestion(301, "Were all officers on post?", yesNo = true, comments = true),
    dmQuestion(302, "When was the last fire drill?", date = true, dateRequired = true, dateLabel = "Drill date"),
    dmQuestion(303, "Is the perimeter secure?", yesNo = true, photo = true, photoRequired = true, onNo = true,
        requiredMessage = "Photograph any breach."),
    dmQuestion(304, "Photograph the control room", photo = true, photoRequired = true),
)

/** Site 10's own questions; every other site shares one. */
internal fun dutyManagerQuestionsV2(siteId: Int) = if (siteId == 10) listOf(
    dmQuestion(401, "Is the site log book up to date?", yesNo = true, photo = true, photoRequired = true, onYes = true),
    dmQuestion(402, "Were there visitors on site?", yesNo = true, comments = true),
) else listOf(dmQuestion(411, "Are all keys accounted for?", yesNo = true))

internal fun StubBackend.dutyManagerRoutes() {
    route("GET", "api/app/list/question") { envelope(dutyManagerQuestionsV1) }
    route("GET", "api/app/list/questionv2/{siteId}") { call -> envelope(dutyManagerQuestionsV2(call.params[0].toIntOrNull() ?: 0)) }

    for ((version, suffix) in listOf("V1" to "", "V2" to "/v2")) {
        route("POST", "api/app/v2/save/dutymanagerlog$suffix") { call ->
            val body = call.json()
            val answers = body.getAsJsonArray("questionAnswers")
            when {
                body.get("siteID")?.asInt ?: 0 == 0 || body.get("officerID")?.asInt ?: 0 == 0 -> envelopeError("Site and officer are required.")
                answers == null || answers.size() == 0 -> envelopeError("The log has no answers.")
                else -> {
                    val log = DutyManagerLog(nextId(), version, body)
                    dutyManagerLogs[log.id] = log
                    envelope(log.id)
                }
            }
        }
        route("POST", "api/app/v2/upload/dutymanagerlog$suffix/{logId}") { call ->
            val log = call.params[0].toIntOrNull()?.let { dutyManagerLogs[it] }?.takeIf { it.version == version }
            val file = multipartFile(call)
            if (log == null || file == null) ok(mapOf("result" to "ERROR", "path" to null))
            else {
                log.files += StubBackend.Photo(file.first, file.second.size)
                ok(mapOf("result" to "OK", "path" to "dutymanager/${log.id}/${file.first}"))
            }
        }
    }
}
