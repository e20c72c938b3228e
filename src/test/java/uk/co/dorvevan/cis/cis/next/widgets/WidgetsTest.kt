/*
 * Renders each home-screen widget into plain Android views with Glance's compose and
 * RemoteViews.apply, then reads those views as a launcher would. texts collects the shown strings
 * in layout order, and tap clicks the nearest clickable ancestor of a view and returns the Intent
 * that Robolectric recorded. Data is seeded on app.server and a session is stored before drawing.
 * openFrom follows a widget's intent into MainActivity, so a test can check where the app lands.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend
import uk.co.dorvevan.cis.cis.next.MainActivity
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** The home-screen widgets, drawn from provideGlance without a host, against the stand-in. */
@OptIn(ExperimentalGlanceApi::class)
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    /**
     * A getter, so each use reads app.server afresh instead of a value captured when the class was
     * built.
     */
    private val server get() = app.server

    @After fun tearDown() = app.close()

    /** The widget as a launcher would show it. */
    private fun draw(widget: GlanceAppWidget): View = runBlocking {
        // compose is a suspend call that returns RemoteViews, hence runBlocking; apply inflates
        // them against a FrameLayout parent into an ordinary view tree.
        widget.compose(app.context).apply(app.context, FrameLayout(app.context))
    }

    /**
     * Walks depth-first in child order, so the list follows layout order, which the tests rely on
     * when they drop, take or compare whole lists.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the first clickable view at or above [view] and returns the activity it starts. */
    private fun tap(view: View): Intent {
        var target: View = view
        // Click actions from RemoteViews end up as listeners on the applied views, so the loop
        // climbs from a text to the view that holds the action. If nothing up to the root has one,
        // the cast of the root's null parent throws and fails the test.
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        // Robolectric records activity starts on the application's shadow instead of performing
        // them; nextStartedActivity removes and returns the earliest start not yet read.
        return shadowOf(app.context as android.app.Application).nextStartedActivity
    }

    /** Opens the app from a widget's [intent] and waits for [screenText]. */
    private fun openFrom(intent: Intent, screenText: String) {
        // Copying the intent keeps its extras while setClass points it at MainActivity, so the app
        // starts as if the widget had opened it.
        app.scenario = ActivityScenario.launch(Intent(intent).setClass(app.context, MainActivity::class.java))
        app.waitFor(screenText)
    }

    @Test fun eachQuickLauncherShowsItsLabelAndOpensItsTarget() {
        app.storeSession("manager", "manage456")
        val launchers = listOf(
            PatrolQuickLaunchWidget(), SiteFormsQuickLaunchWidget(), CompanyFormsQuickLaunchWidget(),
            IncidentReportQuickLaunchWidget(), SiteVisitAssessmentQuickLaunchWidget(), SiteVisitAssessmentBespokeQuickLaunchWidget(),
        )
        for (launcher in launchers) {
            val view = draw(launcher)
            assertEquals(listOf(launcher.label), texts(view))
            assertEquals(launcher.target, tap(find(view, launcher.label)!!).getStringExtra(EXTRA_WIDGET_TARGET))
        }
        openFrom(tap(find(draw(IncidentReportQuickLaunchWidget()), "Incident Report")!!), "Start Report")
    }

    @Test fun theDutyWidgetsDrawTheStandInsDutiesAndTheirWeek() {
        app.storeSession()
        // The expected duties are those that are scheduled, due in the future and on a patrol at
        // site 10 or 11, sorted soonest first.
        val mine = server.occurrences.values
            .filter { o -> o.status == "Scheduled" && o.dueAt.isAfter(Instant.now()) && server.patrols.first { it.id == o.patrolId }.siteId in setOf(10, 11) }
            .sortedBy { it.dueAt }
        val next = mine.first()
        // Due times show in the device's time zone.
        val zone = TimeZone.getDefault()
        // A zone with a half-hour offset makes a UTC rendering show: a duty due at 09:00 UTC is
        // expected as 14:30. finally restores the zone even if drawing throws.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val duties = try { draw(UpcomingDutiesWidget()) } finally { TimeZone.setDefault(zone) }
        val shown = texts(duties)
        assertTrue(shown.toString(), server.patrols.first { it.id == next.patrolId }.name in shown)
        val due = next.dueAt.atZone(ZoneId.of("Asia/Kolkata"))
        // %02d pads hour and minute, so a due time of 9:05 is expected as 09:05, after the day and
        // the short English month.
        val dueText = "${due.dayOfMonth} ${due.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)}, %02d:%02d".format(due.hour, due.minute)
        assertTrue(shown.toString(), shown.any { it.endsWith(" · $dueText") })
        assertTrue(shown.none { it.startsWith("Offline") })
        val open = tap(find(duties, server.patrols.first { it.id == next.patrolId }.name)!!)
        assertEquals("upcomingDuty", open.getStringExtra(EXTRA_WIDGET_TARGET))
        // The widget must pass the occurrence's id as a long extra; a missing extra reads as -1.
        assertEquals(next.id, open.getLongExtra("patrol_duty_occurrence_id", -1))

        // The week: a count above each day that has duties, days counted from today.
        val today = LocalDate.now()
        // Each duty is keyed by whole days from today to its UTC due date, and keys 0 to 6 keep
        // the seven days starting today. For example, three duties tomorrow and one three days on
        // give {1=3, 3=1}, so the chart's numeric texts must read 3 and then 1.
        val perDay = mine.groupingBy { ChronoUnit.DAYS.between(today, it.dueAt.atZone(ZoneId.of("UTC")).toLocalDate()) }
            .eachCount().filterKeys { it in 0..6 }
        val week = texts(draw(DutyWeekChartWidget()))
        assertEquals(perDay.toSortedMap().values.map { it.toString() }, week.filter { it.all(Char::isDigit) })
        assertEquals(7, week.count { it.length == 1 && it[0].isLetter() })
    }

    @Test fun aDutyTappedOnTheWidgetStaysArmedThroughItsPatrolAndItsCloseCompletesIt() {
        // Adds a patrol at site 10 with one checkpoint, and a scheduled duty 25 minutes ahead
        // under a fixed id that the checks below look up.
        val patrol = StubBackend.Patrol(server.nextId(), "CEO Lobby Round", 10)
        server.patrols += patrol
        server.checkpoints += StubBackend.Checkpoint(server.nextId(), patrol.id, "04CE0001", "Lobby Desk", 1)
        server.occurrences[77002] = StubBackend.Occurrence(77002, patrol.id, Instant.now().plus(25, ChronoUnit.MINUTES), "Scheduled")
        app.storeSession()
        // A network's latency, so that the duty lookup resumes on the HTTP thread as on a device.
        server.unreachable = { if (it.contains("patrolduty/occurrence")) Thread.sleep(300); false }
        openFrom(tap(find(draw(UpcomingDutiesWidget()), "CEO Lobby Round")!!), "Start a Patrol")
        app.waitFor("Confirm")
        app.pick("Select site", "Harbour Quay")
        app.pick("Select officer", "Olivia Officer")
        app.confirmPin("111111")
        app.waitFor("Perimeter Walk")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("CEO Lobby Round"))
        app.button("CEO Lobby Round").performClick()
        app.waitFor("0 of 1 checkpoints scanned")
        app.scanTag("04CE0001")
        app.button("End Patrol").performClick()
        app.waitFor("Every checkpoint is scanned. Your scans are saved and the patrol ends.")
        app.button("Confirm").performClick()

        // Polls for up to ten seconds. Each poll idles the main looper so that work posted there
        // runs, then checks whether the server received a close naming this patrol and duty.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            server.closes.any { it.patrolId == patrol.id && it.occurrenceId == 77002L }
        }
        // The scan must carry the duty's id too, the duty must now be Completed, and the widget,
        // drawn again, must no longer list the patrol.
        assertTrue(server.scans.values.any { it.patrolId == patrol.id && it.occurrenceId == 77002L })
        assertEquals("Completed", server.occurrences.getValue(77002).status)
        assertTrue("CEO Lobby Round" !in texts(draw(UpcomingDutiesWidget())))
    }

    @Test fun aFailedFetchShowsTheCachedListMarkedAndLogOutShowsSignedOut() {
        app.storeSession()
        // The first draw fetches while the server answers; the second, made after every request is
        // set to fail, must show the same rows.
        val live = texts(draw(UpcomingDutiesWidget()))
        server.unreachable = { true }
        val cached = texts(draw(UpcomingDutiesWidget()))
        assertTrue(cached.toString(), "Offline · saved duties" in cached)
        // Refresh and the offline marker are removed from both lists, so the remaining rows must
        // match one for one and in order.
        assertEquals(live.filter { it != "Refresh" }, cached.filter { it != "Refresh" && it != "Offline · saved duties" })

        runBlocking { SessionManager(app.context).clearSession() }
        assertTrue("Sign in to see your duties" in texts(draw(UpcomingDutiesWidget())))
        assertTrue("Sign in to see this week" in texts(draw(DutyWeekChartWidget())))
        assertTrue("Sign in to see your site forms" in texts(draw(SiteFormsListWidget())))
    }

    @Test fun theSiteFormsWidgetListsTheUsersFormsAndOpensTheList() {
        app.storeSession()
        val view = draw(SiteFormsListWidget())
        // The first two texts are skipped; the next three must be these form names in this order.
        assertEquals(listOf("Site Safety Walk", "Visitor Log Check", "Team Briefing"), texts(view).drop(2).take(3))
        val open = tap(find(view, "Team Briefing")!!)
        assertEquals("siteForms", open.getStringExtra(EXTRA_WIDGET_TARGET))
        openFrom(open, "Page 1 of 2")
    }

    @Test fun thePendingUploadsWidgetCountsTheQueueAndOpensIt() {
        app.storeSession()
        val view = draw(PendingSyncStatusWidget())
        assertEquals(listOf("Patrol uploads", "All synced"), texts(view))
        assertEquals("pendingUploads", tap(find(view, "All synced")!!).getStringExtra(EXTRA_WIDGET_TARGET))
    }
}
