/*
 * Drives the Profile tab end to end under Robolectric through AppDriver, which is closed after
 * each test. Each test signs in, opens a Profile row by its label and works fields and buttons
 * found by their text. The support tests then read app.server's ticket map to check what was sent.
 * The guide test steps through the Profile guide and opens the guides of the Notifications and
 * Error Log screens.
 */
package uk.co.dorvevan.cis.cis.next.ui.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.dorvevan.cis.cis.next.data.logs.AppLogs
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** The Profile tab's screens, opened from home: support requests and the guides of the lists. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    /**
     * Declared before app because property initializers run in order, and the driver is built over
     * this rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    @After fun tearDown() = app.close()

    /**
     * The row is scrolled into view before the click, because a row low in the Profile list may
     * lie outside the viewport.
     */
    private fun openProfileRow(label: String) {
        app.tab("Profile").performClick()
        app.waitFor(label)
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    @Test fun aSupportRequestIsSentAsTheSignedInUser() {
        app.startSignedIn()
        openProfileRow("Support")
        app.field("Subject").performTextInput("Reader fault")
        app.field("Description").performTextInput("The NFC reader stopped working.")
        app.button("Submit").performClick()

        app.waitFor("Request sent")
        // single fails the test when no ticket or more than one has this subject, so it also
        // checks that the request was stored once.
        val ticket = app.server.tickets.values.single { it.subject == "Reader fault" }
        assertEquals("The NFC reader stopped working.", ticket.description)
        assertEquals(1, ticket.userId)
        assertEquals("OF001", ticket.email)
        app.button("Back to Profile").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Request sent").assertDoesNotExist()
    }

    @Test fun aBlankSubjectIsRefused() {
        app.startSignedIn()
        openProfileRow("Support")
        app.field("Description").performTextInput("No subject given.")
        app.button("Submit").performClick()

        app.waitFor("Enter a subject.")
        assertTrue(app.server.tickets.values.none { it.description == "No subject given." })
    }

    @Test fun theGuidesPointAtTheProfileRowsAndTheFirstRowOfEachList() {
        app.startSignedIn()
        // The error is logged before any screen opens, so the Error Log reached at the end has an
        // entry for its guide to point at.
        AppLogs.logErrorBlocking("test", "Scanner offline")
        openProfileRow("Settings")
        app.help("Profile").performClick()
        app.button("Start from the beginning").performClick()
        app.waitFor("Your account")
        // it runs from 0 to 2, so the guide must reach steps 2, 3 and 4 of 8 in turn before step
        // 4's text is checked.
        repeat(3) { app.tap("Next"); app.waitFor("STEP ${it + 2} OF 8") }
        app.waitFor("Expand this to reach Patrol Uploads, the Error Log and the Audit Log.")
        app.tap("Next")
        app.waitFor("STEP 5 OF 8")
        app.tap("Next")
        app.waitFor("Errors captured on this device. Worth mentioning when you contact support.")
        app.pressBack()

        openProfileRow("Notifications")
        app.help("Notifications").performClick()
        app.button("Start from the beginning").performClick()
        app.waitFor("Patrol duty reminders")
        app.pressBack()
        app.pressBack()

        openProfileRow("Settings")
        compose.onNodeWithText("Error Log").performScrollTo().performClick()
        app.help("Error Log").performClick()
        app.button("Start from the beginning").performClick()
        app.waitFor("Error entries")
    }
}
