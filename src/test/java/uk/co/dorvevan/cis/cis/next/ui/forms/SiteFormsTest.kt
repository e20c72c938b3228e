/*
 * Drives the Site Forms screens end to end through AppDriver. Each test signs in and goes Forms,
 * then Open Forms, then Site Forms, and then acts on the list, a form or a document viewer. Taps
 * go through tapNth, which clicks by semantics action and then waits for idle, so every later
 * lookup sees the settled tree. Two tests use server.unreachable to hold one server reply back,
 * then call settleAfter so that late reply can land before asserting it changed nothing. Submitted
 * data is checked on server.siteFormResponses, whose records carry the formId of the form they
 * answer.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.pdf.PdfProcessorStandIn
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** Site forms from the Forms menu, as the stand-in's officer. */
@RunWith(RobolectricTestRunner::class)
// PdfProcessorStandIn stands in for the device's PDF renderer, which the host lacks.
@Config(qualifiers = "w411dp-h1200dp", shadows = [PdfProcessorStandIn::class])
class SiteFormsTest {
    /**
     * An empty rule hosts no activity of its own; AppDriver, which is handed the rule, starts the
     * app inside each test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    /**
     * A getter, so every use reads app.server at that moment.
     */
    private val server get() = app.server

    /**
     * Runs after every test, whether it passed or failed, so the driver is always closed.
     */
    @After fun tearDown() = app.close()

    /**
     * Each waitFor guards the tap after it, because the menu entry and the list arrive only after
     * the screen before them settles. Site Safety Walk is the entry used to tell that the list has
     * loaded.
     */
    private fun openList() {
        app.startSignedIn()
        app.tab("Forms").performClick()
        app.tap("Open Forms")
        app.waitFor("Site Forms")
        app.tap("Site Forms")
        app.waitFor("Site Safety Walk")
    }

    private fun openForm(title: String, firstQuestion: String) {
        openList()
        app.tap(title)
        app.waitFor(firstQuestion)
    }

    /** The [index]th control labelled [label] on the form (Yes and No repeat per question). */
    private fun tapNth(label: String, index: Int = 0) {
        // Invokes OnClick directly instead of injecting a touch at the node's centre. The index
        // counts matches in tree order, so tapNth("Yes", 1) takes the second Yes, and an index
        // past the last match throws.
        compose.onAllNodes(hasClickAction() and hasText(label))[index].performSemanticsAction(SemanticsActions.OnClick)
        // Lets the recomposition caused by the click finish before the caller looks for what it
        // revealed.
        compose.waitForIdle()
    }

    @Test fun theListPagesAndSearches() {
        openList()
        app.waitFor("Page 1 of 2")
        compose.onNode(hasContentDescription("Next page")).performClick()
        app.waitFor("Page 2 of 2")
        app.waitFor("Waste Area Check")

        // A search replaces the paged list: Site Safety Walk, which lacks "check", drops out and
        // the page label goes.
        app.field("Search forms").performTextInput("check")
        app.waitFor("Car Park Check")
        compose.onNodeWithText("Site Safety Walk").assertDoesNotExist()
        compose.onNodeWithText("Page 1 of 2").assertDoesNotExist()

        // A slow reply to an earlier query is dropped once the query has moved on.
        val calls = AtomicInteger()
        val done = AtomicBoolean()
        // The hook sees each request path and always returns false, so nothing is refused. Only
        // the first list request sleeps 1500 ms before its reply goes on, and done records when
        // that held reply is released.
        server.unreachable = { if (it == "api/siteforms/list" && calls.incrementAndGet() == 1) { Thread.sleep(1500); done.set(true) }; false }
        // The search field is the only text field on screen, so hasSetTextAction finds it; the
        // term becomes key, whose reply is the one held.
        compose.onNode(hasSetTextAction()).performTextReplacement("key")
        // Past the debounce, so that the first query's request is under way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The query is changed only once the key request has reached the hook, so the held reply
        // really belongs to an older query.
        compose.waitUntil(5_000) { calls.get() == 1 }
        compose.onNode(hasSetTextAction()).performTextReplacement("lock")
        // The lock query is answered at once, since only the first call is held.
        app.waitFor("Lock-up Check")
        settleAfter(done)
        // After the key reply lands, the field still holds lock, and Key Audit, a result for key,
        // never appears.
        compose.onNode(hasSetTextAction() and hasText("lock")).assertExists()
        compose.onNodeWithText("Key Audit").assertDoesNotExist()
    }

    /** Waits for the stand-in to finish a held reply, then lets the app take it in. */
    private fun settleAfter(done: AtomicBoolean) {
        // Fails the test if the held reply has not been released within 10 s of real time.
        compose.waitUntil(10_000) { done.get() }
        // Gives the app about a second in ten 100 ms sleeps, so the late reply can travel back.
        // The waitForIdle after each sleep lets the app recompose with it before the caller
        // asserts.
        repeat(10) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
    }

    @Test fun conditionsOpenTheirQuestionsAndAnEmptyRequiredOneIsRefused() {
        openForm("Site Safety Walk", "1. Is the main gate locked? *")
        // Question 2 stays hidden until question 1 is answered No.
        compose.onNodeWithText("2. Describe the gate fault *").assertDoesNotExist()
        tapNth("No")
        app.waitFor("2. Describe the gate fault *")
        compose.onNodeWithText("Photograph the fire hazard", substring = true).assertDoesNotExist()
        tapNth("Fire")
        // Numbering follows the questions shown. With question 2 visible the photo question is
        // number 4; in the next test, after Yes, the same question is number 3.
        app.waitFor("4. Photograph the fire hazard *")
        compose.onNodeWithText("What needs cleaning first?", substring = true).assertDoesNotExist()
        // hasText matches the whole label, so only the choice labelled exactly 1 is tapped, and it
        // opens question 6.
        tapNth("1")
        app.waitFor("6. What needs cleaning first?")

        tapNth("Submit")
        app.waitFor("Please answer all required questions.")
        assertEquals(3, compose.onAllNodes(hasText("This question needs an answer.")).fetchSemanticsNodes().size)
        // Form 1201 is Site Safety Walk, as the next test's submission shows; a refused form must
        // send no response for it.
        assertTrue(server.siteFormResponses.values.none { it.formId == 1201 })
    }

    @Test fun aSubmittedResponseIsHeldWithItsPhotoAndSignatureAndShowsAsMine() {
        openForm("Site Safety Walk", "1. Is the main gate locked? *")
        // Sam Sentry and Priya Patel come back as ids 102 and 103 in the response checked below.
        app.pick("Select officer", "Sam Sentry")
        app.pick("Select employee", "Priya Patel")
        tapNth("Yes")
        tapNth("Fire")
        app.waitFor("3. Photograph the fire hazard *")
        tapNth("Add photo")
        // These three bytes are what question 104's photo must carry on the server.
        app.takePicture(byteArrayOf(9, 8, 7))
        // A stroke on the pad just above its Save signature button.
        val button = compose.onNodeWithText("Save signature").performScrollTo().fetchSemanticsNode().boundsInRoot
        // Converts dp to pixels with the test density: 40 dp right of the button's left edge and
        // 80 dp above its top lands on the pad. The swipe then runs 200 px right and 40 px down
        // over 300 ms.
        val (x, y) = with(compose.density) { (button.left + 40.dp.toPx()) to (button.top - 80.dp.toPx()) }
        compose.onRoot().performTouchInput { swipe(Offset(x, y), Offset(x + 200f, y + 40f), 300) }
        tapNth("Save signature")
        app.waitFor("Signature saved")
        tapNth("Submit")

        app.waitFor("Form completed")
        val response = server.siteFormResponses.values.single { it.formId == 1201 }
        assertEquals(listOf(102), response.officerIds)
        assertEquals(103, response.employeeId)
        // Answers arrive for 101 and for 103 to 109 except 106; questions 102 and 106, left hidden
        // or unanswered, are not sent.
        assertEquals(listOf(101, 103, 104, 105, 107, 108, 109), response.answers.map { it.questionId })
        assertEquals(listOf<Byte>(9, 8, 7), response.answers.single { it.questionId == 104 }.photo?.toList())
        assertNotNull(response.answers.single { it.questionId == 109 }.signature)

        tapNth("View your response")
        // The reference is SF- followed by the server's id for the response, so a response with id
        // 7 shows SF-7.
        app.waitFor("Reference: SF-${response.id}")
        app.waitFor("Officer(s): Sam Sentry")
        // Both images load from the stand-in: no spinner stays and no failure shows.
        compose.waitUntil(10_000) {
            // Any node carrying ProgressBarRangeInfo counts as a spinner still showing.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithText("Failed to load", substring = true).assertDoesNotExist()
    }

    @Test fun reopeningAFormOffersItsDraft() {
        openForm("Team Briefing", "1. Was everyone briefed?")
        // The Comment field is found by its visible text together with its set-text action.
        compose.onNode(hasSetTextAction() and hasText("Comment")).performTextInput("All present")
        app.pressBack()
        app.waitFor("Discard this response?")
        // Keeps the typed answer as a draft instead of dropping it.
        tapNth("Keep draft and leave")
        app.waitFor("Team Briefing")
        app.tap("Team Briefing")
        app.waitFor("Unsaved response found")
        tapNth("Continue")
        // After Continue, the draft's text is back in its field.
        app.waitFor("All present")
    }

    @Test fun aPdfDocumentOpensOverTheForm() {
        openForm("Visitor Log Check", "1. Was the visitor log complete? *")
        tapNth("Open Visitor Policy.pdf")
        app.waitFor("Visitor Policy.pdf")
        // Page 1 is the content description of the first rendered page, so its appearance means
        // the document has been drawn.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Page 1")).fetchSemanticsNodes().isNotEmpty() }
        tapNth("Close")
        compose.onNode(hasContentDescription("Page 1")).assertDoesNotExist()

        // A document closed while it downloads leaves the next one's viewer to its own file.
        val done = AtomicBoolean()
        // Holds the Visitor Policy download for 1500 ms without refusing it; done records when
        // that late file is released.
        server.unreachable = { if (it.endsWith("document/1202/203")) { Thread.sleep(1500); done.set(true) }; false }
        tapNth("Open Visitor Policy.pdf")
        // Closed at once, while its download is still held.
        tapNth("Close")
        tapNth("Open Floor Plan.png")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Page 1")).fetchSemanticsNodes().isNotEmpty() }
        // The floor plan page's size is taken before the held policy download completes, so any
        // later swap of content would change it.
        val floorPlan = compose.onNode(hasContentDescription("Page 1")).fetchSemanticsNode().size
        settleAfter(done)
        // Still the floor plan: the policy's page would be drawn twice as wide as it is high.
        assertEquals(floorPlan, compose.onNode(hasContentDescription("Page 1")).fetchSemanticsNode().size)
    }
}
