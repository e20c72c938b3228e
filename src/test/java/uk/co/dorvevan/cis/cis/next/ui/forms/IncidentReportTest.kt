/*
 * Covers the incident report opened from the Forms menu as the manager. openIncidentReport signs
 * in and reaches the start screen; each test then picks header values, answers one question per
 * screen and reads the results from the StubBackend's incidentReports. One test answers every
 * question type shown and checks the submitted answers. The other checks that Start Report needs a
 * site and that a list question needs a choice. It also checks that Undo brings the last answer
 * back and removes it on the server.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** The incident report from the Forms menu, as the stand-in's manager. */
@RunWith(RobolectricTestRunner::class)
class IncidentReportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val server get() = app.server

    @After fun tearDown() = app.close()

    private fun openIncidentReport() {
        app.startSignedIn("manager", "manage456")
        app.tab("Forms").performSemanticsAction(SemanticsActions.OnClick)
        app.tap("Open Forms")
        app.waitFor("Company Forms")
        // The tile lies past the first screen of the menu, so it is scrolled to before the tap.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Incident Report"))
        app.tap("Incident Report")
        app.waitFor("Start Report")
    }


    @Test fun aReportIsAnsweredQuestionByQuestionToSubmitted() {
        openIncidentReport()
        app.pick("Select officer", "Sam Sentry")
        app.pick("Select branch", "North Branch")
        app.pick("Select site", "Harbour Quay")
        app.tap("Start Report")

        app.waitFor("Describe what happened")
        compose.onNode(hasSetTextAction()).performTextInput("Fence damaged")
        app.next()
        app.waitFor("Was anyone injured?")
        app.tap("No")
        app.next()
        app.waitFor("When was it first noticed?")
        app.tap("Select date")
        // OK accepts the picker's preselected date; the value is later only matched against a two,
        // two, four digit pattern, so no day is fixed.
        app.tap("OK")
        app.next()
        app.waitFor("How severe was it?")
        // The slider is found by its SetProgress action and set to 8 directly, with no drag.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        app.next()
        app.waitFor("Photo of the scene")
        app.tap("Add photo")
        app.takePicture()
        // The last question's button reads Review & Submit instead of Next.
        app.next("Review & Submit")

        app.waitFor("Report submitted")
        // Filtering on submitted and the typed description picks out this run's report.
        val report = server.incidentReports.values.single { it.submitted && it.answers.any { a -> a.answer == "Fence damaged" } }
        assertEquals(listOf(2, 10, 1, 102), listOf(report.addedBy, report.siteId, report.branchId, report.officerId))
        // One id per screen answered, in the order the screens were shown.
        assertEquals(listOf(1, 2, 4, 7, 8), report.answers.map { it.questionId })
        // The No choice is sent as an option id, not as text.
        assertEquals(22, report.answers[1].answerId)
        assertTrue(report.answers[2].answer!!.matches(Regex("\\d\\d/\\d\\d/\\d{4}")))
        // The slider value is sent as the text 8, with no decimal part.
        assertEquals("8", report.answers[3].answer)
        assertEquals(1, report.answers[4].photos.size)
    }

    @Test fun startNeedsASiteAListNeedsAnOptionAndUndoBringsTheLastAnswerBack() {
        openIncidentReport()
        app.pick("Select officer", "Priya Patel")
        app.pick("Select branch", "South Branch")
        app.tap("Start Report")
        compose.waitForIdle()
        // Without a site, Start Report does not leave the start screen.
        compose.onNodeWithText("Describe what happened").assertDoesNotExist()

        app.pick("Select site", "Westgate Depot")
        app.tap("Start Report")
        app.waitFor("Describe what happened")
        compose.onNode(hasSetTextAction()).performTextInput("Window broken")
        app.next()
        app.waitFor("Was anyone injured?")
        // Next with no option chosen is refused with this message.
        app.next()
        app.waitFor("Please select an option.")

        app.tap("Undo")
        // The undone question comes back with its answer in the field.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("Window broken")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Was anyone injured?").assertDoesNotExist()
        // The report is found by its officer and site ids and already exists on the server after
        // the undone answer.
        val report = server.incidentReports.values.single { it.officerId == 103 && it.siteId == 12 }
        // Undo also removes the answer on the server, which can happen after the screen has
        // changed, so the test waits for it.
        compose.waitUntil(5_000) { report.answers.isEmpty() }
    }
}
