/*
 * Lists the next patrol duties on the home screen, each as a patrol name above its site and local
 * due time. provideGlance loads a DutyWidgetState from DutyWidgetData, and Content then draws a
 * header whose Refresh runs RefreshDutyWidgetsAction. Below it come notes for the signed-out,
 * cached or empty cases and at most SHOWN_DUTIES rows. Unlike the forms widget, each row builds
 * its own intent carrying that duty's occurrence id, and the frame itself has no tap action. The
 * file also defines WidgetHeader and WidgetNote, which both list widgets use.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import uk.co.dorvevan.cis.cis.next.MainActivity
import uk.co.dorvevan.cis.cis.next.ui.patrolduty.formatDueLocal

/** How many duties the widget lists. */
private const val SHOWN_DUTIES = 4

/** The next patrol duties from [DutyWidgetData]; a tap on one opens its patrol. */
class UpcomingDutiesWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loaded before provideContent so that the suspend read finishes before anything is drawn.
        val state = DutyWidgetData.load(context)
        provideContent { Content(state) }
    }

    @Composable
    private fun Content(state: DutyWidgetState) {
        val context = LocalContext.current
        // No clickable on the frame: only the duty rows open the app, and the header's Refresh
        // runs its callback.
        WidgetSurface {
            Column(modifier = GlanceModifier.fillMaxSize()) {
                WidgetHeader("Upcoming duties", actionRunCallback<RefreshDutyWidgetsAction>())
                when (state) {
                    DutyWidgetState.LoggedOut -> WidgetNote("Sign in to see your duties")
                    is DutyWidgetState.Loaded -> {
                        if (state.fromCache) WidgetNote("Offline · saved duties")
                        if (state.duties.isEmpty()) WidgetNote("No upcoming duties")
                        // With 6 duties only the first four are drawn, so the order DutyWidgetData
                        // returns decides which ones appear.
                        state.duties.take(SHOWN_DUTIES).forEach { duty ->
                            val open = Intent(context, MainActivity::class.java).apply {
                                // The target string differs from the forms widget's, and the
                                // occurrence id travels in a second extra under a literal key that
                                // the receiving side must match exactly.
                                putExtra(EXTRA_WIDGET_TARGET, "upcomingDuty")
                                putExtra("patrol_duty_occurrence_id", duty.occurrenceId)
                                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            }
                            // The click is on the row's column, so both text lines of a duty share
                            // one tap target.
                            Column(modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp).clickable(actionStartActivity(open))) {
                                Text(
                                    duty.patrolName,
                                    style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium),
                                    maxLines = 1,
                                )
                                // dueAtUtc goes through formatDueLocal before display, and
                                // maxLines keeps the site name and time on a single line.
                                Text(
                                    "${duty.siteName} · ${formatDueLocal(duty.dueAtUtc)}",
                                    style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp),
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** Redraws every placed instance, each reloading the duties. */
        suspend fun refresh(context: Context) {
            // Every placed duty widget redraws, and each one reloads through provideGlance.
            UpcomingDutiesWidget().updateAll(context)
        }
    }
}

/** A list widget's title with its Refresh control. */
@Composable
internal fun WidgetHeader(title: String, refresh: Action) {
    // The title takes the spare width through defaultWeight, which pushes Refresh to the end of
    // the row.
    Row(modifier = GlanceModifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold),
        )
        // Only this text is clickable, and its Action comes from the caller, so each list widget
        // wires up its own refresh callback.
        Text(
            "Refresh",
            modifier = GlanceModifier.clickable(refresh),
            style = TextStyle(color = GlanceTheme.colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/** A muted line: a state the list is in, such as signed out or read from the cache. */
@Composable
internal fun WidgetNote(text: String) {
    // Uses the muted onSurfaceVariant colour and a smaller size than the list items, so status
    // lines read as secondary.
    Text(text, modifier = GlanceModifier.padding(vertical = 2.dp), style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 12.sp))
}
