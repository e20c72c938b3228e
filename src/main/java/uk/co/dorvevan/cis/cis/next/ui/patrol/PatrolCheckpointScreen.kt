package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointModel
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

// Checkpoint row: a card showing one checkpoint's sequence, its tag and status,
// and its action icons.
@Composable
private fun CheckpointRow(
    checkPoint: PatrolCheckPointModel,
    scanned: Boolean,
    synced: Boolean,
    unlocked: Boolean,
    isPendingCommit: Boolean,
    isSubmitting: Boolean,
    onClick: () -> Unit,
    onAddNotes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Taps are disabled only once scanned. A locked row still calls onClick, and scanned rows also
    // drop to a flatter 1dp elevation.
    Card(
        modifier  = modifier
            .fillMaxWidth()
            .clickable(enabled = !scanned, onClick = onClick),
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = if (scanned) 1.dp else 5.dp),
    ) {
        Row(
            modifier              = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Status/sequence icon badge
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        when {
                            // scanned is tested before unlocked, so a scanned row keeps the sand
                            // tint whatever the lock state.
                            scanned  -> WarmSand.copy(alpha = 0.15f)
                            !unlocked -> OnCardMuted.copy(alpha = 0.08f)
                            else     -> DeepBlue.copy(alpha = 0.06f)
                        },
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // isSubmitting is tested first, so the spinner replaces the check, lock or
                // sequence number for as long as a submit runs.
                when {
                    isSubmitting -> CircularProgressIndicator(
                        modifier    = Modifier.size(18.dp),
                        color       = WarmSand,
                        strokeWidth = 2.dp,
                    )
                    scanned -> Icon(
                        imageVector     = Icons.Filled.Check,
                        contentDescription = null,
                        modifier        = Modifier.size(20.dp),
                        tint            = WarmSand,
                    )
                    !unlocked -> Icon(
                        imageVector     = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier        = Modifier.size(18.dp),
                        tint            = OnCardMuted,
                    )
                    else -> Text(
                        text       = "${checkPoint.sequence}",
                        color      = DeepBlue,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // weight(1f) takes the remaining width, which pushes the trailing icon or button to
            // the row's end.
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A null or blank tagName falls back to the sequence, e.g. sequence 3 shows
                // "Checkpoint 3".
                Text(
                    text       = checkPoint.tagName?.takeIf { it.isNotBlank() }
                                   ?: "Checkpoint ${checkPoint.sequence}",
                    color      = if (!unlocked && !scanned) OnCardMuted else OnCardPrimary,
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text     = when {
                        // isPendingCommit is tested before scanned, so a row that is both pending
                        // commit and scanned shows the notes prompt rather than a sync status.
                        isPendingCommit -> "Scanned — tap to add notes or photos"
                        scanned && synced -> "Synced"
                        scanned          -> "Scanned — pending sync"
                        // The locked hint and muted title apply only to rows that are neither
                        // scanned nor pending commit.
                        !unlocked        -> "Locked — scan earlier checkpoints first"
                        else             -> "Tap to scan"
                    },
                    color    = OnCardMuted,
                    fontSize = 12.sp,
                )
            }

            // The add-notes button takes precedence over the sync icon, so a pending-commit row
            // never shows the cloud status even if scanned is true.
            if (isPendingCommit) {
                IconButton(
                    onClick = onAddNotes,
                    modifier = Modifier.guideAnchor("checkpoint.add-notes"),
                ) {
                    Icon(
                        imageVector     = Icons.Filled.CloudQueue,
                        contentDescription = "Add notes or photos",
                        modifier        = Modifier.size(20.dp),
                        tint            = WarmSand,
                    )
                }
            } else if (scanned) {
                // Synced and pending-sync rows differ in icon, label and tint, so the state is not
                // shown by colour alone.
                Icon(
                    imageVector     = if (synced) Icons.Filled.CloudDone else Icons.Filled.CloudQueue,
                    contentDescription = if (synced) "Synced" else "Pending sync",
                    modifier        = Modifier.size(18.dp),
                    tint            = if (synced) WarmSand else OnCardMuted,
                )
            }
        }
    }
}
