/*
 * Shows the errors stored through AppLogs as a scrolling list of cards over a navy gradient, or a
 * centred empty-state message when there are none. ErrorLogScreen collects the errors flow and
 * decides between the list and EmptyState on each emission. ErrorRow lays out one entry and gets
 * its time text from formatLogTime. Only the first row gets the guideAnchor key
 * "errorlog.first-error"; the others get a plain Modifier.
 */
package uk.co.dorvevan.cis.cis.next.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.dorvevan.cis.cis.next.data.logs.AppLogs
import uk.co.dorvevan.cis.cis.next.data.logs.ErrorLogEntity
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.guides.content.ProfileGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Error Log. Shows every recorded error from [AppLogs]; if there are none,
 * the "No errors recorded" state is shown.
 */
@Composable
fun ErrorLogScreen(onBack: () -> Unit) {
    // Until the flow first emits, the value is the empty list, so EmptyState can show briefly
    // before any stored errors appear. Each later emission recomposes the screen with the new
    // list.
    val errors by AppLogs.errors().collectAsState(initial = emptyList())

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            AppScreenHeader(title = "Error Log", subtitle = "Errors captured on this device", onBack = onBack, guide = ProfileGuides.ERROR_LOG)

            // The header sits outside this branch, so it stays on screen in both the empty and the
            // filled state.
            if (errors.isEmpty()) {
                EmptyState()
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                    // Keying by entry.id keeps each row's identity when entries are added or
                    // reordered, so ids must be unique; LazyColumn throws on duplicate keys. The
                    // anchor goes to whichever entry is at index 0 in the order AppLogs supplies,
                    // and moves to a new entry if the list order changes.
                    itemsIndexed(errors, key = { _, entry -> entry.id }) { index, entry ->
                        ErrorRow(entry, if (index == 0) Modifier.guideAnchor("errorlog.first-error") else Modifier)
                    }
                }
            }
        }
    }
}

/**
 * The caller's modifier goes on the Card, so an anchor passed in tags the whole card and not only
 * its inner row.
 */
@Composable
private fun ErrorRow(entry: ErrorLogEntity, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(errorRed.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = errorRed, modifier = Modifier.size(20.dp))
            }
            // weight(1f) gives the text column only the width left after the icon and timestamp. A
            // long message then wraps inside it instead of pushing the time off the card.
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                Text(entry.source, color = OnCardPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(entry.message, color = OnCardMuted, fontSize = 12.sp)
            }
            // The time is measured at its natural width first, and the start padding keeps it
            // clear of the message column.
            Text(formatLogTime(entry.atMillis), color = OnCardMuted, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * Because the Column fills the space under the header and centres its content, the message sits in
 * the middle of the remaining screen.
 */
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(64.dp).background(WarmSand.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = WarmSand, modifier = Modifier.size(32.dp))
        }
        Text("No errors recorded", modifier = Modifier.padding(top = 16.dp), color = textOnNavy, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Network failures and app errors will show up here.",
            modifier = Modifier.padding(top = 4.dp),
            color = textOnNavyMuted,
            fontSize = 13.sp,
        )
    }
}

/**
 * Builds a new SimpleDateFormat on every call, so no formatter instance is shared between calls or
 * threads. The pattern gives the day without a leading zero, an abbreviated month and a 24-hour
 * time, with no year. Locale.UK fixes the month names to English, while the time zone is the JVM
 * default.
 */
fun formatLogTime(atMillis: Long): String =
    SimpleDateFormat("d MMM, HH:mm", Locale.UK).format(Date(atMillis))
