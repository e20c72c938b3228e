/*
 * Exercises the Forms menu and company forms through AppDriver. openFormsMenu signs in and opens
 * the menu, and openCompanyForm goes on to one form's header screen. Each test then uses pickers,
 * questions and navigation, and checks the StubBackend's answerHeaders and companyForms. The tiles
 * that show depend on the signed-in user, so one test closes the driver and signs in again partway
 * through. Server failures come from setting server.unreachable to a check on the request path,
 * and setting it back to false lifts them.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** The Forms menu and company forms, from home, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CompanyFormsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    @After fun tearDown() = app.close()

    private fun openFormsMenu(username: String = "officer", password: String = "patrol123") {
        // The session is stored before the app starts, so the app opens straight at home.
        app.startSignedIn(username, password)
        app.tab("Forms").performClick()
        app.tap("Open Forms")
        app.waitFor("Company Forms")
    }

    private fun openCompanyForm(subject: String) {
        openFormsMenu()
        app.tap("Company Forms")
        app.waitFor(subject)
        app.tap(subject)
        // This header question shows as soon as the form opens, before any pick is made.
        app.waitFor("Who is completing this form?")
    }


    @Test fun eachUserSeesTheFormTilesTheirFlagsAllow() {
        openFormsMenu()
        app.waitFor("Site Forms")
        compose.onNodeWithText("Incident Report").assertDoesNotExist()
        compose.onNodeWithText("Duty Manager Log").assertDoesNotExist()
        // close clears the session and resets the server, so the second sign-in starts from home
        // as another user while the Compose rule stays the same.
        app.close()

        openFormsMenu("manager", "manage456")
        for (tile in listOf("Site Forms", "Incident Report", "Duty Manager Log", "Duty Manager Log (V2)")) {
            // performScrollToNode fails if the tile is not in the scrolling list, so each scroll
            // also checks that the manager sees that tile.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(tile))
        }
    }

    @Test fun theCompanyFormsListPagesAndSearches() {
        openFormsMenu()
        app.tap("Company Forms")
        app.waitFor("Page 1 of 2")
        app.waitFor("Vehicle Inspection")
        compose.onNode(hasContentDescription("Next page")).performClick()
        // Page 2 of 2 shows that the list is split into exactly two pages.
        app.waitFor("Page 2 of 2")
        app.waitFor("First Aid Kit Audit")

        app.field("Search forms").performTextInput("fire")
        app.waitFor("Fire Safety Check")
        compose.onNodeWithText("Vehicle Inspection").assertDoesNotExist()
        // The search narrows the list, so the unmatched Vehicle Inspection and the earlier
        // two-page counter must both be gone.
        compose.onNodeWithText("Page 1 of 2").assertDoesNotExist()
    }

    @Test fun aMissingHeaderPickIsRefusedAndAFailedFinishOffersRetry() {
        openCompanyForm("Fire Safety Check")
        app.pick("Select branch", "North Branch")
        app.next()
        // Next with only a branch picked stays on the header and shows this refusal.
        app.waitFor("Please select Branch, Site, Officer and Employee before continuing.")

        app.pick("Select site", "Harbour Quay")
        app.pick("Select officer", "Sam Sentry")
        app.pick("Select employee", "Priya Patel")
        app.tap("No")
        app.next()
        app.waitFor("Date of the check")
        // Only requests whose path starts with the completion endpoint fail, so the questions
        // still move on and just the finish shows Form not finished.
        app.server.unreachable = { it.startsWith("api/QuestionaireSurvey/Completed") }
        app.next()
        app.waitFor("Form not finished")
        app.server.unreachable = { false }
        app.tap("Retry")
        app.waitFor("Form completed")
        // any rather than single: the test only needs some finalised header for form 802 after
        // Retry.
        assertTrue(app.server.answerHeaders.values.any { it.formId == 802 && it.finalised })
    }

    @Test fun aFormIsAnsweredQuestionByQuestionToCompletedWithItsReference() {
        openCompanyForm("Vehicle Inspection")
        app.pick("Select branch", "North Branch")
        app.pick("Select site", "Harbour Quay")
        app.pick("Select officer", "Sam Sentry")
        app.pick("Select employee", "Olivia Officer")

        app.waitFor("Is everything in order?")
        app.tap("Yes")
        compose.onNode(hasSetTextAction()).performTextInput("All present")
        app.next()
        app.waitFor("Date of the check")
        // Previous brings the first answer back.
        app.tap("Previous")
        app.waitFor("All present")
        app.next()
        app.waitFor("Date of the check")
        // Next on the date question with no date chosen still moves on.
        app.next()
        app.waitFor("Which items were checked?")
        app.tap("Tyres")
        app.next()
        app.waitFor("Rate the overall condition")
        app.tap("7")
        app.next()
        // The video itself cannot be shown, but the question still takes a typed comment.
        app.waitFor("This question includes a video, which isn't supported on mobile yet — please complete it on the web app.")
        compose.onNode(hasSetTextAction()).performTextInput("Clean")
        app.next()

        app.waitFor("Form completed")
        // single fails if the form was finalised more than once.
        val header = app.server.answerHeaders.values.single { it.formId == 801 && it.finalised }
        // The reference shown to the user is the header's id.
        app.waitFor("Reference: ${header.id}")
        assertEquals(listOf(1, 10, 102, 101), listOf(header.branchId, header.siteId, header.officerIds.toInt(), header.employeeId))
        // Answers are listed in the form's question order, so answers[1] is the date question,
        // which is not checked, and each index below matches the screen answered above.
        val answers = app.server.companyForms.first { it.id == 801 }.questions.map { header.answers.getValue(it.id) }
        assertTrue(answers[0].get("YesNo").asBoolean)
        assertEquals("All present", answers[0].get("Comments").asString)
        // MultipleChoiceOptions holds the text of the ticked option.
        assertEquals("Tyres", answers[2].get("MultipleChoiceOptions").asString)
        assertEquals(7, answers[3].get("RankValue").asInt)
        assertEquals("Clean", answers[4].get("Comments").asString)
    }
}
