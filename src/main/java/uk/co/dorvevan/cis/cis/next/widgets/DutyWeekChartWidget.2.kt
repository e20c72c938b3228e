package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import uk.co.dorvevan.cis.cis.next.MainActivity

/**
 * "This week's visits" widget — bar chart of visits per day for the current week. Uses the same
 * [DutyWidgetState] payload as the duty widget.
 *
 * The widget only draws the bars from [DutyWidgetState.weekBuckets]; it does not compute the
 * buckets itself.
 */
class DutyWeekChartWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // State is read once per provideGlance. The content only changes when the widget is
        // updated again, for example through refresh.
        val state = DutyWidgetData.load(context)
        provideContent { Content(state) }
    }

    @Composable
    private fun Content(state: DutyWidgetState) {
        val context = LocalContext.current
        val openIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("widget_target", "patrol")
            // SINGLE_TOP reuses an existing MainActivity on top of the task, which then gets the
            // extra through onNewIntent.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        WidgetSurface(
            modifier = GlanceModifier.clickable(actionStartActivity(openIntent)),
        ) {
            // A null error means the load succeeded and weekBuckets can be drawn.
            when (state.error) {
                is WidgetLoadError.NotSignedIn ->
                    CenteredMessage("Sign in to see this week")

                null -> {
                    val buckets = state.weekBuckets
                    // An empty or all-zero week shows a message in place of a row of stubs. This
                    // also guarantees BarChart gets at least one non-zero count.
                    if (buckets.isEmpty() || buckets.all { it.count == 0 }) {
                        // Nothing logged this week yet.
                        CenteredMessage(
                            "No visits logged yet this week",
                        )
                    } else {
                        BarChart(buckets = buckets)
                    }
                }

                is WidgetLoadError.Network -> CenteredMessage("No connection")
                is WidgetLoadError.Unknown -> CenteredMessage("Couldn't load week")
            }
        }
    }

    @Composable
    private fun BarChart(buckets: List<DutyDayBucket>) {
        val maxCount = buckets.maxOf { it.count }.coerceAtLeast(1)
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            // defaultWeight gives each day an equal share of the row width.
            buckets.forEach { bucket ->
                Column(
                    modifier = GlanceModifier.defaultWeight(),
                    verticalAlignment = Alignment.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Count label above the bar, hidden when zero.
                    if (bucket.count > 0) {
                        Text(
                            text = bucket.count.toString(),
                            style = TextStyle(
                                color = GlanceTheme.colors.onSurfaceVariant,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                    // Integer division, so bars snap to whole dp. The busiest day is always 12 +
                    // 46 = 58dp. With maxCount 6, a count of 3 gives 12 + 138 / 6 = 35dp.
                    val barHeightDp: Dp = if (bucket.count == 0) {
                        4.dp  // empty day still gets a short stub
                    } else {
                        // Map counts to 12‑58dp tall bars.
                        (12 + (bucket.count * 46) / maxCount).dp
                    }
                    Box(
                        modifier = GlanceModifier
                            .width(18.dp)
                            .height(barHeightDp)
                            .background(
                                when {
                                    // Zero is tested before isToday, so today with no visits draws
                                    // as a grey stub rather than in the primary colour.
                                    bucket.count == 0 -> GlanceTheme.colors.surfaceVariant
                                    bucket.isToday -> GlanceTheme.colors.primary
                                    else -> GlanceTheme.colors.secondaryContainer
                                },
                            )
                            .cornerRadius(6.dp),
                    ) {}
                    Text(
                        text = bucket.dayInitial,
                        modifier = GlanceModifier.padding(top = 2.dp),
                        style = TextStyle(
                            color = if (bucket.isToday) GlanceTheme.colors.primary
                            else GlanceTheme.colors.onSurfaceVariant,
                            fontSize = 11.sp,
                            fontWeight = if (bucket.isToday) FontWeight.Bold else FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }

    @Composable
    private fun CenteredMessage(text: String) {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text,
                style = TextStyle(
                    color = GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 13.sp,
                ),
            )
        }
    }

    companion object {
        /**
         * This updates every placed instance of this widget, and each one reloads its data in
         * provideGlance.
         */
        suspend fun refresh(context: Context) {
            DutyWeekChartWidget().updateAll(context)
        }
    }
}
