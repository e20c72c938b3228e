/*
 * Drives patrol start from the home screen through AppDriver: choosing a site and officer,
 * confirming the officer's PIN, then using the site's patrol list. The list tests cover its snap
 * patrol, header actions and offline handling. One test skips the UI and calls PatrolListViewModel
 * directly, to check that the snap patrol is fetched and then reused when the server cannot be
 * reached. Asynchronous replies are awaited by idling the Robolectric main looper inside
 * waitUntil.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** Starting a patrol from home: site, officer and PIN, then the site's patrols. */
@RunWith(RobolectricTestRunner::class)
class PatrolStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    @After fun tearDown() = app.close()

    private fun startPatrol() {
        app.startSignedIn()
        app.openPatrolStart()
    }

    @Test fun anOfficerFoundByPinStartsASessionThatListsTheSitesPatrols() {
        startPatrol()
        // Confirm with no site chosen is refused with a prompt.
        app.button("Confirm").performScrollTo().performClick()
        app.waitFor("Select a site to continue.")

        app.pick("Select site", "Harbour Quay")
        app.button("Select officer").performScrollTo().performClick()
        app.waitFor("Olivia Officer")
        // Typing a PIN into the officer search reorders the list instead of filtering it.
        app.field("Search").performTextInput("222222")
        // The officer with that PIN comes first, after the debounce; the list itself is not
        // filtered by the digits.
        compose.waitUntil(5_000) {
            // Each poll advances the main looper 100 ms, which lets the search debounce pass. The
            // loop ends once Sam Sentry's row sits above Olivia Officer's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onNodeWithText("Sam Sentry").getBoundsInRoot().top < compose.onNodeWithText("Olivia Officer").getBoundsInRoot().top
        }
        app.button("Sam Sentry").performClick()

        // Olivia's PIN is refused for the selected Sam; Sam's own PIN opens the patrol list.
        app.confirmPin("111111")
        app.waitFor("Incorrect PIN for the selected officer.")
        app.confirmPin("222222")
        app.waitFor("Perimeter Walk")
        // The header reads site · officer.
        app.waitFor("Harbour Quay · Sam Sentry")
        // Car Park Sweep belongs to Riverside Plaza, so it is absent from Harbour Quay's list.
        compose.onNodeWithText("Car Park Sweep").assertDoesNotExist()

        // Snap Patrol hands the site's snap patrol, with every checkpoint of the site, to the
        // checkpoint screen; a tag out of its patrol's sequence is stored under the snap patrol.
        app.tap("Snap Patrol")
        app.waitFor("0 of 3 checkpoints scanned")
        // This tag is out of sequence for its own patrol, as in the run tests, yet is accepted
        // under the snap patrol.
        app.scanTag("04071829")
        compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Add notes or photos"))
        compose.onNode(hasContentDescription("Add notes or photos")).performClick()
        app.tap("Confirm Checkpoint")
        // The server's single snap patrol for site 10, Harbour Quay.
        val snap = app.server.patrols.single { it.isSnap && it.siteId == 10 }
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Officer 102 is Sam Sentry, who confirmed the PIN above.
            app.server.scans.values.any { it.patrolId == snap.id && it.checkpointId == 603 && it.officerId == 102 }
        }
    }

    /** The header's icon-only actions, in order: refresh, then swap officer or site. */
    private fun headerAction(index: Int) = compose.onAllNodes(SemanticsMatcher("icon-only button") {
        it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
            !it.config.contains(SemanticsProperties.ContentDescription)
    })[index]

    @Test fun theSwapButtonReturnsToTheOfficerScreenAndAnUnreachableServerShowsTheCachedList() {
        startPatrol()
        app.pick("Select site", "Riverside Plaza")
        app.pick("Select officer", "Priya Patel")
        app.confirmPin("333333")
        app.waitFor("Car Park Sweep")

        // Index 1 is the swap action, which goes back to the officer screen.
        headerAction(1).performClick()
        app.waitFor("Start a Patrol")
        // Only the by-site list request fails, so PIN confirmation still reaches the server.
        app.server.unreachable = { it.endsWith("patrol/list/bysite") }
        app.confirmPin("333333")
        // The list then comes from the copy saved on the earlier visit.
        app.waitFor("Offline — showing the last saved patrol list. Pull refresh once you're back online.")
        app.waitFor("Car Park Sweep")

        app.server.unreachable = { false }
        // Index 0 is refresh, made once the server is reachable again.
        headerAction(0).performClick()
        // The refresh's reply clears the offline note ("Online" is the device's state, shown throughout).
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Offline — showing the last saved patrol list. Pull refresh once you're back online.")).fetchSemanticsNodes().isEmpty() }
        // The Online chip opens a menu with Go offline, which sets the manual override.
        app.tap("Online")
        app.tap("Go offline")
        app.waitFor("Sync paused by you — nothing is being sent to the server.")
        assertTrue(ConnectivityObserver.isManualOfflineOverride.value)
        app.tap("Resume")
        app.waitFor("Online")
        assertFalse(ConnectivityObserver.isManualOfflineOverride.value)
    }

    @Test fun snapPatrolIsFetchedForTheOfficerSessionHandedOnAndCachedPerSite() {
        NetworkModule.authToken = app.storeSession()
        val session = PatrolSession(officerId = 101, siteId = 10, siteName = "Harbour Quay", officerSession = app.server.openOfficerSession(101))
        // Built directly from an officer session, with no screen involved.
        val viewModel = PatrolListViewModel(session, SessionManager(app.context), app.context)
        val handed = mutableListOf<PatrolModel>()
        viewModel.openSnapPatrol { handed += it }
        // Replies reach the callback through the main looper, so each poll idles it.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); handed.size == 1 }
        assertTrue(handed[0].isSnapPatrol)
        assertTrue(app.server.patrols.any { it.id == handed[0].patrolId && it.isSnap && it.siteId == 10 })

        // Every request now fails, so the second call can only hand on the patrol cached for site
        // 10.
        app.server.unreachable = { true }
        viewModel.openSnapPatrol { handed += it }
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); handed.size == 2 }
        assertEquals(handed[0].patrolId, handed[1].patrolId)
    }
}
