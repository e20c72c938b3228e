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
import java.util.Calendar
import java.util.TimeZone

import uk.co.dorvevan.cis.cis.next.MainActivity
import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto

// day-of-week single-letter labels indexed by Java DAY_OF_WEEK - 1 where Calendar.SUNDAY = 1.
// Letters for T (Tuesday/Thursday) and S (Saturday/Sunday) collide.
private val DAY_INITIALS = arrayOf("S", "M", "T", "W", "T", "F", "S") // Sun-Sat

/**
 * Buckets [duties] by the next seven calendar days, starting from today's date in the
 * device's local timezone.
 *
 * Each duty's date string (first 10 chars of [uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto.dueAtUtc])
 * is parsed as an ISO-8601 date-only prefix; both that date and today's local date are turned
 * into UTC midnights and compared as whole-day deltas. Duties whose date can't be parsed are
 * skipped.
 *
 * The returned list always has exactly seven elements; index 0 is today. Zero-count days are
 * emitted so the bar chart has a consistent visual baseline regardless of duty density.
 */
fun bucketNextSevenDays(
    duties: List<UpcomingPatrolDutyDto>,
    nowMillis: Long = System.currentTimeMillis(),
): List<DutyDayBucket> {
    // Today's local date is rebuilt as a UTC midnight so it subtracts cleanly from duty dates. At
    // 00:30 local on 24 May, today is still 24 May, even where UTC is 23 May.
    val calendar = Calendar.getInstance() // device-local timezone
    calendar.timeInMillis = nowMillis
    val today = utcMidnight(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
    )

    val counts = IntArray(7)
    for (duty in duties) {
        // Parse YYYY-MM-DD for the date-only UTC identifier; ignore any time portion so a
        // late-evening UTC duty like "2026-05-24T23:45:00" still buckets under 2026-05-24.
        val dueDateMs = runCatching {
            val iso = duty.dueAtUtc
            // Short strings are skipped here. Non-numeric fields throw inside runCatching and are
            // skipped the same way.
            if (iso.length < 10) return@runCatching null
            utcMidnight(
                iso.substring(0, 4).toInt(),
                iso.substring(5, 7).toInt(),
                iso.substring(8, 10).toInt(),
            )
        }.getOrNull() ?: continue
        // Both values are UTC midnights, so the difference is a whole number of days. Today 24 May
        // and due 26 May gives 2. Past dates go negative and are dropped.
        val deltaDays = ((dueDateMs - today) / 86_400_000L).toInt()
        if (deltaDays in 0..6) counts[deltaDays]++
    }

    return (0..6).map { offset ->
        val cal = Calendar.getInstance()
        cal.timeInMillis = nowMillis
        // Day letters come from the same local calendar as today, so index 0 always labels today's
        // weekday.
        cal.add(Calendar.DAY_OF_YEAR, offset)
        DutyDayBucket(
            dayInitial = DAY_INITIALS[cal.get(Calendar.DAY_OF_WEEK) - 1],
            count = counts[offset],
            isToday = offset == 0,
        )
    }
}

/** Returns the epoch millis of midnight in UTC for the given calendar date. */
private fun utcMidnight(year: Int, month1Based: Int, day: Int): Long {
    val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // clear() drops the current time fields, so the result is exactly midnight.
    utcCal.clear()
    utcCal.set(year, month1Based - 1, day) // Calendar months are 0-indexed
    return utcCal.timeInMillis
}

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
            putExtra(EXTRA_WIDGET_TARGET, "patrol")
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
