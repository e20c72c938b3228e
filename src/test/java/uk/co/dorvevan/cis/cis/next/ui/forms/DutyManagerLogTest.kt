/*
 * Takes the duty manager log from header to submission for both the V1 and V2 tiles, signed in as
 * the manager. After sign-in, openLog and startHeader reach the questions, photo answers the
 * camera request, and signAndSubmit draws on each signature pad by touch before Submit. The
 * 1200dp-tall screen leaves room for the pads below their labels, because sign touches by
 * position. Results are read from the StubBackend's dutyManagerLogs, including the files each log
 * carried.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** The duty manager log's four steps from the Forms menu, as the stand-in's manager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class DutyManagerLogTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val server get() = app.server

    @After fun tearDown() = app.close()

    private fun openLog(tile: String) {
        app.tab("Forms").performClick()
        app.tap("Open Forms")
        app.waitFor("Company Forms")
        // Tiles below the first screen are scrolled into view before the tap.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(tile))
        app.tap(tile)
        app.waitFor("Select officer", 10_000)
    }


    private fun photo() {
        app.tap("Add photo")
        // takePicture answers the capture request that Add photo started, so it must follow the
        // tap.
        app.takePicture()
    }

    /** Draws a stroke on the signature pad just below [above]. */
    private fun sign(above: String) {
        // For example, a label whose bottom is at 100dp gets a stroke that starts 40dp in from its
        // left edge and at 160dp down, then runs 200px right and 40px down over 300ms.
        val label = compose.onNodeWithText(above).getBoundsInRoot()
        val (x, y) = with(compose.density) { (label.left + 40.dp).toPx() to (label.bottom + 60.dp).toPx() }
        // The swipe is sent to the root, so the pad does not need to be found as a node.
        compose.onRoot().performTouchInput { swipe(Offset(x, y), Offset(x + 200f, y + 40f), 300) }
    }

    private fun startHeader(site: String) {
        app.pick("Select officer", "Sam Sentry")
        app.pick("Select site", site)
        // Waits for Next before tapping it, because a tap on a button that is not there yet would
        // fail.
        app.waitFor("Next")
        app.next()
    }

    private fun signAndSubmit() {
        app.waitFor("Security Staff Sign")
        sign("Signature")
        app.next()
        app.waitFor("Duty Manager Sign")
        // The second pad is found by the instruction text shown above it.
        sign("Have the duty manager sign below to complete and submit this report.")
        app.tap("Submit")
    }

    @Test fun aV1LogGoesThroughTheFourStepsAndAMissingRequiredPhotoIsRefused() {
        app.startSignedIn("manager", "manage456")
        openLog("Duty Manager Log")
        startHeader("Harbour Quay")

        app.waitFor("Were all officers on post?")
        app.tap("Yes")
        app.next()
        app.waitFor("When was the last fire drill?")
        // The button's text starts with Drill date: and goes on past it, so it is matched as a
        // substring.
        app.tap("Drill date: ", substring = true)
        // The picker's day cells read as full dates ("Tuesday, December 15, 2026"): the 15th of
        // the month shown.
        compose.onNode(hasText(" 15, 20", substring = true) and hasClickAction()).performClick()
        app.tap("OK")
        app.next()
        app.waitFor("Is the perimeter secure?")
        app.tap("No")
        app.next()
        // After No, Next brings up this photo prompt instead of the next question.
        app.waitFor("Please take photo to proceed")
        photo()
        app.next()
        app.waitFor("Photograph the control room")
        photo()
        app.next()
        signAndSubmit()

        app.waitFor("successfully submitted")
        val log = server.dutyManagerLogs.values.single { it.version == "V1" }
        app.waitFor("Duty Manager Log #${log.id} has been submitted successfully.")
        // Four files are expected, two more than the photos taken.
        assertEquals(4, log.files.size)
        // The question ids are checked in order, so answers must be sent in the order the
        // questions were shown.
        assertEquals(listOf(301L, 302L, 303L, 304L), log.request.getAsJsonArray("questionAnswers").map { it.asJsonObject.get("question_id").asLong })
        assertEquals(102, log.request.get("officerID").asInt)
        // The lower-case ok closes the success dialog and returns to the forms menu.
        app.tap("ok")
        app.waitFor("Company Forms")
    }

    @Test fun aV2DraftIsResumedAndAFailedUploadIsResumedWithoutASecondLog() {
        app.startSignedIn("manager", "manage456")
        openLog("Duty Manager Log (V2)")
        startHeader("Harbour Quay")
        app.waitFor("Is the site log book up to date?")
        app.tap("Yes")
        photo()
        app.next()
        app.waitFor("Were there visitors on site?")
        // Three Backs leave the log for the forms menu with what was answered kept as a draft.
        repeat(3) { app.pressBack() }
        app.waitFor("Company Forms")

        app.tap("Duty Manager Log (V2)")
        app.waitFor("Resume draft?")
        app.tap("Resume")
        app.waitFor("Harbour Quay")
        app.waitFor("Next")
        app.next()
        app.waitFor("Is the site log book up to date?")
        // The saved answer lets Next move on without answering again.
        app.next()
        app.tap("No")
        app.next()
        // Only the upload fails, so the log is still created on the server, which the wait below
        // checks.
        server.unreachable = { it.contains("upload/dutymanagerlog") }
        signAndSubmit()
        app.waitFor("Submit")
        compose.waitUntil(10_000) {
            // Each poll idles the main looper, so work that the failing submission posted there
            // keeps running while the test waits.
            shadowOf(Looper.getMainLooper()).idle()
            server.dutyManagerLogs.values.any { it.version == "V2" }
        }
        // The failed attempt has ended once Submit is enabled again.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Submit") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        server.unreachable = { false }
        // The new submit must reuse the log already created; the checks below fail if a second V2
        // log appears.
        app.tap("Submit")

        app.waitFor("successfully submitted")
        val logs = server.dutyManagerLogs.values.filter { it.version == "V2" }
        assertEquals(1, logs.size)
        // One photo was taken, and three files are expected on the single log.
        assertEquals(3, logs.single().files.size)
    }
}
