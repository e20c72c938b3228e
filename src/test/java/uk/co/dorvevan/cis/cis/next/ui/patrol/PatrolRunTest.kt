/*
 * Runs patrols through AppDriver against app.server: tag scans on the checkpoint screen with their
 * notes, photos and tasks, learn mode, ending early, resuming after a cold start, the SOS hold and
 * the GPS tracking service. Results are read back from the server's scans, checkpoints, closes and
 * gpsPoints. Uploads finish asynchronously, so server checks go through waitForServer, which
 * drains the main looper while it polls. Refused tags are checked through the latest toast.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolGpsTrackingService
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** A patrol run on the checkpoint screen, from the patrol list, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PatrolRunTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val server get() = app.server

    @After fun tearDown() = app.close()

    /**
     * Each poll first runs everything queued on the Robolectric main looper, so replies posted
     * there are handled. The test fails if the condition stays false for 10 s.
     */
    private fun waitForServer(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * By default this signs in as the officer account; the screen must show 0 of 3 before any
     * scan.
     */
    private fun openPerimeterWalk(username: String = "officer", password: String = "patrol123") {
        app.startSignedIn(username, password)
        app.openPatrol("Harbour Quay", "Olivia Officer", "111111", "Perimeter Walk")
        app.waitFor("0 of 3 checkpoints scanned")
    }

    @Test fun aTagStartsItsCheckpointAndItsNotesAndPhotoReachTheServer() {
        // Approximate location alone is enough for the scan to carry the device's fix.
        val application = app.context as Application
        // Only coarse location is granted.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 51.5033; longitude = -0.1196; time = System.currentTimeMillis() }
        // Hands this fix to the shadow LocationManager before the patrol opens, so a location is
        // already there when the scan is made.
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        openPerimeterWalk()
        app.scanTag("04A1B2C3")
        app.waitFor("Scanned — tap to add notes or photos")

        compose.onNode(hasContentDescription("Add notes or photos")).performClick()
        app.field("Add a note…").performTextInput("Gate chained")
        compose.onNode(hasContentDescription("Add photo")).performClick()
        app.takePicture()
        app.tap("Confirm Checkpoint")

        // Checkpoint 601 on the server must hold the note, one photo and the fix's latitude.
        waitForServer { server.scans.values.any { it.checkpointId == 601 && it.notes == "Gate chained" && it.photos.size == 1 && it.lat == 51.5033 } }
        app.waitFor("1 of 3 checkpoints scanned")
    }

    @Test fun anOutOfSequenceTagIsRefusedAndTasksGoThroughTheWizard() {
        openPerimeterWalk()
        // Scanned first, this tag is refused because Loading Bay comes before it in the patrol's
        // sequence.
        app.scanTag("04071829")
        assertEquals("Please scan 'Loading Bay (2)' before this tag for patrol 'Perimeter Walk'.", ShadowToast.getTextOfLatestToast())

        // After the earlier tag, the same tag is accepted and opens its checkpoint's two tasks.
        app.scanTag("04D4E5F6")
        app.scanTag("04071829")
        app.waitFor("Task 1/2")
        // Next on an unconfirmed first task shows a prompt; toggling its switch confirms the task.
        app.tap("Next")
        app.waitFor("Enter notes to confirm task.")
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        app.tap("Next")
        app.waitFor("Task 2/2")
        compose.onNode(hasSetTextAction()).performTextInput("Reads 31C")
        app.tap("Complete")
        // After the wizard the add-notes control can be off screen, so the list is scrolled to it
        // first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Add notes or photos"))
        compose.onNode(hasContentDescription("Add notes or photos")).performClick()
        app.tap("Confirm Checkpoint")

        waitForServer { server.scans.values.any { it.checkpointId == 602 } && server.scans.values.any { it.checkpointId == 603 } }
        // tasks is the JSON string of the latest scan of 603; it is also the failure message.
        val tasks = server.scans.values.last { it.checkpointId == 603 }.tasks!!
        assertTrue(tasks, tasks.contains("\"YesNo\":true") && tasks.contains("Reads 31C"))
    }

    @Test fun learnModeAddsAnUnknownTagForAManager() {
        app.startSignedIn("manager", "manage456")
        app.openPatrol("Westgate Depot", "Olivia Officer", "111111", "Yard Check")
        // Scanned by the manager account, an unknown tag opens the new-checkpoint form instead of
        // being refused.
        app.scanTag("0499AA77")
        app.waitFor("New checkpoint")
        app.field("Checkpoint name").performTextInput("Fire Exit")
        app.button("Add checkpoint").performClick()

        // The new checkpoint is counted at once, bringing the total to 2.
        app.waitFor("0 of 2 checkpoints scanned")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Fire Exit"))
        assertTrue(server.checkpoints.any { it.patrolId == 503 && it.tagId == "0499AA77" && it.name == "Fire Exit" })
        // Three backs leave the patrol screens for the tabs; the Audit Log there must mention the
        // new checkpoint.
        repeat(3) { app.pressBack() }
        app.tab("Profile").performClick()
        app.waitFor("Settings")
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        compose.onNodeWithText("Audit Log").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Fire Exit", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun anUnknownTagIsRefusedWithoutLearnMode() {
        openPerimeterWalk()
        // The officer account has no learn mode, so an unknown tag is refused with a toast.
        app.scanTag("0499AA78")
        assertEquals(
            "Tag '0499AA78' was not found in patrol 'Perimeter Walk'. Learn mode is not activated to add this tag to this patrol.",
            ShadowToast.getTextOfLatestToast(),
        )
    }

    @Test fun closeEndsOnTheListAndTheServerHasItThenTheRunStartsAgainUnscanned() {
        app.startSignedIn()
        app.openPatrol("Riverside Plaza", "Sam Sentry", "222222", "Car Park Sweep")
        app.scanTag("04AA0001")
        // Ending with 1 of 2 scanned asks for a reason.
        app.button("End Patrol").performClick()
        app.waitFor("Only 1 of 2 checkpoints are scanned. Say why the patrol is ending early.")
        app.field("Reason").performTextInput("Rain")
        app.button("Confirm").performClick()

        app.waitFor("Snap Patrol")
        // The server's close notes combine the count and the typed reason.
        waitForServer { server.closes.any { it.patrolId == 502 && it.notes == "Ended early at 1 of 2 checkpoints: Rain" } }
        assertTrue(server.scans.values.any { it.checkpointId == 611 })
        app.button("Car Park Sweep").performClick()
        // Reopening the same patrol after the close shows no scans.
        app.waitFor("0 of 2 checkpoints scanned")
    }

    @Test fun aColdStartResumesTheActivePatrolWhereTheSosButtonActivatesAfterAFiveSecondHold() {
        openPerimeterWalk()
        app.scanTag("04A1B2C3")
        app.waitFor("1 of 3 checkpoints scanned")
        // Closing the scenario ends the activity; app.start launches it again and the patrol
        // resumes at 1 of 3.
        app.scenario!!.close()

        app.start()
        app.waitFor("1 of 3 checkpoints scanned")
        val sos = compose.onNodeWithText("SOS")
        sos.performTouchInput { down(center) }
        // Fifty-five steps of 100 ms advance both the looper and the compose clock by 5.5 s, past
        // the five-second hold.
        repeat(55) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
        }
        app.waitFor("SOS Activated")
        sos.performTouchInput { up() }
    }

    @Test fun theGpsServiceQueuesAFixThatReachesTheServer() {
        // No sign-in runs in this test, so the network token is set from storeSession directly.
        NetworkModule.authToken = app.storeSession()
        val application = app.context as Application
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // start only queues the service intent; Robolectric then builds the service from that
        // intent and runs create and startCommand.
        PatrolGpsTrackingService.start(application, 501, 101, server.openOfficerSession(101))
        val service = Robolectric.buildService(PatrolGpsTrackingService::class.java, shadowOf(application).nextStartedService)
            .create().startCommand(0, 1).get()

        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5072; longitude = -0.1276; time = System.currentTimeMillis() }
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        // The fix must reach the server as a point for patrol 501 and officer 101.
        waitForServer { server.gpsPoints.any { it.patrolId == 501 && it.officerId == 101 && it.lat == 51.5072 } }
        service.onDestroy()
    }
}
