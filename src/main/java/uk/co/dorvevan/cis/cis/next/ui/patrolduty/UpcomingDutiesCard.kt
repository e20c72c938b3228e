package uk.co.dorvevan.cis.cis.next.ui.patrolduty

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * The index is the month number minus one.
 */
private val MONTH_ABBREVIATIONS = arrayOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
)

/**
 * Shows the guard's upcoming scheduled patrol duties. Hidden while the first load is running
 * and when a successful load returns no duties.
 */
@Composable
fun UpcomingDutiesCard(
    userId: Int,
    modifier: Modifier = Modifier,
) {
    // The factory runs only when the current ViewModelStoreOwner has no instance of this class
    // yet. Later calls get that same instance back.
    val viewModel: UpcomingDutiesViewModel = viewModel(factory = UpcomingDutiesViewModel.Factory(userId))
    val state by viewModel.uiState.collectAsState()
    // This hides only the first load. Once duties exist, a reload keeps the card and shows the
    // spinner inside it.
    if (state.isLoading && state.duties.isEmpty()) return
    // Hide the card only on a clean load with no duties. A failed load stays visible so the
    // guard sees the error instead of a missing card.
    if (!state.isLoading && state.duties.isEmpty() && !state.loadFailed) return

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            Text(
                text = "Upcoming Duties",
                color = OnCardPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            when {
                // This branch is checked before loadFailed and the duty list. A refresh therefore
                // replaces any existing rows or error with the spinner until loading ends.
                state.isLoading -> Row(
                    modifier = Modifier.padding(top = 12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator(modifier = Modifier.padding(8.dp), color = DeepBlue) }
                // Retry is triggered manually through the view model's refresh.
                state.loadFailed -> Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Couldn't load your schedule.",
                        color = ErrorRedOnWhite,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = viewModel::refresh) { Text("Retry") }
                }
                else -> state.duties.forEachIndexed { idx, duty ->
                    UpcomingDutyRow(duty)
                    // A divider goes only between rows, never after the last one.
                    if (idx != state.duties.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 10.dp),
                            color = OnCardMuted.copy(alpha = 0.15f),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun UpcomingDutyRow(duty: UpcomingPatrolDutyDto) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it carries the meaning.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.DirectionsWalk,
            contentDescription = null,
            tint = DeepBlue,
            modifier = Modifier
                .background(WarmSand.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
                .padding(8.dp),
        )
        // The weight lets the name column take the leftover width, so the due-time chip stays at
        // the row's end.
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                text = duty.patrolName,
                color = OnCardPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = duty.siteName,
                color = OnCardMuted,
                fontSize = 12.sp,
            )
        }
        Box(
            modifier = Modifier
                .background(WarmSand.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(
                text = formatDueLocal(duty.dueAtUtc),
                color = DeepBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/// Renders the due moment in the device's time zone as day, month abbreviation and time (e.g.
/// "12 May, 14:00") by slicing the fixed-position components out of its local ISO-8601 form.
/// Returns the input unchanged when it is too short or can't be parsed.
fun formatDueLocal(dueAtUtcIso: String): String {
    // Expected shape: "YYYY-MM-DDTHH:mm..."
    if (dueAtUtcIso.length < 16) return dueAtUtcIso
    // A string that isn't a date and time makes parse throw, and the failure lands in getOrElse
    // and returns the input string unchanged.
    return runCatching {
        // The UTC moment (to the second; any offset or fraction after it is dropped) in the
        // device's time zone, as "YYYY-MM-DDTHH:mm[:ss]".
        val local = LocalDateTime.parse(dueAtUtcIso.take(19)).atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().toString()
        // A day slice such as "07" becomes 7 through toInt, so the leading zero is dropped. A
        // month slice of "05" gives index 4, which is "May".
        val day = local.substring(8, 10).toInt()
        val month = MONTH_ABBREVIATIONS[local.substring(5, 7).toInt() - 1]
        val time = local.substring(11, 16)
        "$day $month, $time"
    }.getOrElse { dueAtUtcIso }
}
