/*
 * Seeds the application's patrol database with one dead-lettered scan and one queued close, then
 * shows PatrolPendingUploadsScreen and checks what it reports for each. The rows are written
 * before setContent, so the screen's first read finds them.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.dorvevan.cis.cis.next.CisPatrolApplication
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolCloseEntity
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolScanEntity

@RunWith(RobolectricTestRunner::class)
class PatrolPendingUploadsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun listsWhatIsStillQueuedWithItsState() {
        // The DAO of the database held by the running CisPatrolApplication.
        val dao = (compose.activity.application as CisPatrolApplication).database.patrolDao()
        runBlocking {
            // Twenty attempts, a stored error and deadLettered set. The screen is expected to show
            // the error after a Couldn't upload prefix, mark the row as needing attention and
            // offer Retry now.
            dao.insertScan(
                PendingPatrolScanEntity(
                    patrolId = 999, patrolName = "Unknown", patrolCheckPointId = 1, userId = 1, tagId = null,
                    tagName = null, notes = null, scanTime = "2026-12-16T09:00:00", startedOn = null,
                    completedOn = null, lat = 0.0, lng = 0.0, deviceId = null, appVersion = null, tasksJson = null,
                    attemptCount = 20, lastError = "Unknown patrol 999.", deadLettered = true,
                ),
            )
            // A close carries notes and a time, and the screen is expected to show both as stored,
            // the time unformatted.
            dao.insertClose(PendingPatrolCloseEntity(patrolId = 999, userId = 1, time = "2026-12-16T10:00:00", deviceId = null, pin = "1111", closeNotes = "Gate left open"))
        }

        compose.setContent { PatrolPendingUploadsScreen(onBack = {}) }

        // Some text reading exactly 2 must be on screen with these two rows queued.
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("Couldn't upload: Unknown patrol 999.").assertExists()
        compose.onNodeWithText("Needs attention").assertExists()
        compose.onNodeWithText("Retry now").assertExists()
        compose.onNodeWithText("Gate left open").assertExists()
        compose.onNodeWithText("2026-12-16T10:00:00").assertExists()
    }
}
