/*
 * Renders a screen that observes the audit log stream from AppLogs and shows each entry as a white
 * card, or a centred placeholder when there are none. AuditLogScreen chooses between the two from
 * the collected list on every recomposition. AuditRow lays out one entry as an icon, its event and
 * detail text, and a formatted timestamp. The back action goes straight through to the shared
 * header.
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
import androidx.compose.material.icons.automirrored.filled.FactCheck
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
import uk.co.dorvevan.cis.cis.next.data.logs.AppLogs
import uk.co.dorvevan.cis.cis.next.data.logs.AuditLogEntity
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.guides.content.ProfileGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

// AuditLogScreen lists client-side audit entries recorded when a patrol point is added.
@Composable
fun AuditLogScreen(onBack: () -> Unit) {
    // Collecting with an empty initial list means the placeholder is shown until the stream's
    // first emission arrives, even when entries exist.
    val entries by AppLogs.audit().collectAsState(initial = emptyList())

    // The gradient covers the whole screen, so both the header and the empty-state text sit
    // directly on it.
    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue)))) {
        Column(modifier = Modifier.fillMaxSize()) {
            AppScreenHeader(title = "Audit Log", onBack = onBack, subtitle = "Points added from this device", guide = ProfileGuides.AUDIT_LOG)
            if (entries.isEmpty()) {
                EmptyState()
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                    // Keying by id keeps each row's composition tied to its entry when the list
                    // changes. Lazy lists reject duplicate keys, so ids must be unique within one
                    // emission. Only index 0 gets the guide anchor, so the anchor follows
                    // whichever entry is currently first.
                    itemsIndexed(entries, key = { _, entry -> entry.id }) { index, entry ->
                        AuditRow(entry, if (index == 0) Modifier.guideAnchor("auditlog.first-entry") else Modifier)
                    }
                }
            }
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so it covers the card including its 6dp vertical
 * padding.
 */
@Composable
private fun AuditRow(entry: AuditLogEntity, modifier: Modifier = Modifier) {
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
                modifier = Modifier.size(42.dp).background(WarmSand.copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description marks the icon as decorative for accessibility
                // services.
                Icon(Icons.AutoMirrored.Filled.FactCheck, null, modifier = Modifier.size(20.dp), tint = WarmSand)
            }
            // Weight 1f gives the text column all the width the icon and timestamp leave over.
            // Long event or detail text then wraps rather than pushing the time off the row.
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                Text(entry.event, color = OnCardPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(entry.detail, color = OnCardMuted, fontSize = 12.sp)
            }
            // The raw atMillis value is passed to formatLogTime and shown at the trailing end.
            Text(formatLogTime(entry.atMillis), color = OnCardMuted, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * The placeholder uses the on-navy text colours because it sits directly on the gradient rather
 * than inside a white card.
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
            Icon(Icons.AutoMirrored.Filled.FactCheck, null, modifier = Modifier.size(32.dp), tint = WarmSand)
        }
        Text("No audit entries yet", color = textOnNavy, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp))
        // This message appears whenever the collected list is empty, including before the stream's
        // first emission.
        Text("When a new point is added to a patrol from this device, it's recorded here.", color = textOnNavyMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
