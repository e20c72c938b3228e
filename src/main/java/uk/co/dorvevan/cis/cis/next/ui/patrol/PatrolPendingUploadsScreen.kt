/*
 * Renders the pending-uploads screen for patrols. It builds a PatrolPendingUploadsViewModel from
 * the app database's patrol DAO and collects the view model's row list and refresh flag, plus the
 * online and manual-offline flags from the shared ConnectivityObserver. These four states drive
 * the header subtitle and refresh icon, an optional offline-mode banner, a count card, and then
 * either an empty message or a list of UploadRowCard entries. User actions go out only as calls:
 * refreshNow and retryFailed on the view model, and toggleManualOfflineOverride on the observer.
 * UploadRowCard only reads one PendingUploadRow and reports retry taps through its callback.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.CisPatrolApplication
import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingUploadRow
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.guides.content.PatrolGuides
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Shows every checkpoint that is still waiting to reach the server,
 * with a "Refresh now" action and a shortcut to turn the manual
 * offline override back off.
 */
@Composable
fun PatrolPendingUploadsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same DAO reference across recompositions, so the application cast and
    // database lookup run once per composition entry rather than on every redraw.
    val dao = remember { (context.applicationContext as CisPatrolApplication).database.patrolDao() }
    // viewModel() returns the instance already held by the current ViewModelStoreOwner when one
    // exists, so the factory, and the DAO passed to it, is only used when the view model is first
    // created.
    val viewModel: PatrolPendingUploadsViewModel =
        viewModel(factory = PatrolPendingUploadsViewModel.Factory(dao))

    // collectAsState without an initial value works here because these are StateFlows, so the
    // first frame already shows their current values rather than a placeholder.
    val rows by viewModel.rows.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The connectivity flags come from a process-wide object rather than the view model, so any
    // other screen that changes them updates this one too.
    val isOnline by ConnectivityObserver.isOnline.collectAsState()
    val isManualOfflineOverride by ConnectivityObserver.isManualOfflineOverride.collectAsState()

    // The gradient sits behind the whole screen, so the white cards and muted text are drawn
    // against navy in both the empty and the list states.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The subtitle depends only on isOnline. The manual override is not reflected here; it
            // is shown by the banner below instead.
            AppScreenHeader(
                title = "Patrol Uploads",
                onBack = onBack,
                subtitle = if (isOnline) {
                    "Online"
                } else {
                    "Offline — will retry once you're back online"
                },
                guide = PatrolGuides.PENDING_UPLOADS,
                actions = {
                    IconButton(
                        onClick = { viewModel.refreshNow() },
                        modifier = Modifier.guideAnchor("uploads.refresh"),
                    ) {
                        // While isRefreshing is true, the 20dp spinner takes the icon's place
                        // inside the same IconButton, so the header layout does not shift.
                        if (isRefreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = WarmSand,
                            )
                        } else {
                            Icon(
                                Icons.Filled.CloudUpload,
                                contentDescription = "Refresh now",
                                tint = WarmSand,
                            )
                        }
                    }
                },
            )

            // The banner appears only while the override flag is true. Its click calls the
            // observer's toggle, and whether it shows follows the collected flag rather than any
            // local state.
            if (isManualOfflineOverride) {
                Button(
                    onClick = { ConnectivityObserver.toggleManualOfflineOverride() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .guideAnchor("uploads.offline-toggle")
                        .padding(horizontal = 20.dp, vertical = 4.dp)
                        .height(44.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WarmSand,
                        contentColor = DeepBlue,
                    ),
                ) {
                    Icon(Icons.Filled.CloudOff, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Offline Mode is on — tap to allow background sync",
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                    )
                }
            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .guideAnchor("uploads.count")
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = CardWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(18.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Waiting to upload", fontSize = 13.sp, color = OnCardMuted)
                    // The count is simply rows.size. It is drawn in OnCardPrimary at zero and in
                    // WarmSand for one or more rows, so 0 reads as neutral and, for example, 3
                    // stands out.
                    Text(
                        rows.size.toString(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (rows.isEmpty()) OnCardPrimary else WarmSand,
                    )
                }
            }

            // The empty message Box fills whatever height is left below the count card, which
            // centres the text in the remaining space rather than on the whole screen.
            if (rows.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Nothing pending — everything has synced.", fontSize = 14.sp, color = textOnNavyMuted)
                }
            } else {
                // weight(1f) lets the list take only the height left in the Column after the
                // header, the optional banner and the count card, so it scrolls within that space.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows come from four queues and carry no shared id, so they are keyed by
                    // position.
                    itemsIndexed(rows) { _, row ->
                        UploadRowCard(row = row, onRetry = { viewModel.retryFailed() })
                    }
                }
            }
        }
    }
}

/**
 * Draws one row: an icon disc, a middle column with kind, detail and optional error and retry, and
 * a right column with time and status. The modifier parameter is never passed by the caller here,
 * so it stays the default.
 */
@Composable
private fun UploadRowCard(row: PendingUploadRow, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 36dp circle filled with OnCardMuted at 12% alpha frames the 18dp cloud icon.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(color = OnCardMuted.copy(alpha = 0.12f), shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.CloudQueue,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = OnCardMuted,
                )
            }
            // weight(1f) gives this middle column all the width the icon disc and the right column
            // leave over, so long notes or errors wrap here.
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                // Only the first character is upper-cased, so "photo" shows as "Photo". An empty
                // kind stays empty.
                Text(row.kind.replaceFirstChar { it.uppercase() }, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = OnCardPrimary)
                // A close's notes when it has any, else how often it has failed so far, so the
                // second line is never empty.
                Text(row.notes?.takeIf { it.isNotBlank() } ?: "Failed attempts: ${row.attemptCount}", fontSize = 12.sp, color = OnCardMuted)
                // The error line and the Retry button appear only for dead-lettered rows; a row
                // that has failed but is not dead-lettered shows only its attempt count.
                if (row.deadLettered) {
                    Text(
                        "Couldn't upload: ${row.lastError ?: "unknown error"}",
                        fontSize = 12.sp,
                        color = errorRed,
                    )
                    // Every card's button calls the same onRetry, which invokes retryFailed with
                    // no row argument, so the tapped row is not passed to the view model.
                    TextButton(onClick = onRetry, contentPadding = PaddingValues(0.dp)) {
                        Text("Retry now", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = WarmSand)
                    }
                }
            }
            // This column has no weight, so it is sized to its own text and sits at the right end
            // after the weighted middle column.
            Column(horizontalAlignment = Alignment.End) {
                // The captured time is shown exactly as stored, with no reformatting.
                Text(row.capturedAt.orEmpty(), fontSize = 11.sp, color = OnCardMuted)
                Text(
                    text = when {
                        // Order matters: a dead-lettered row reads "Needs attention" whatever its
                        // kind.
                        row.deadLettered -> "Needs attention"
                        // The comparison with "photo" is exact and case-sensitive. A live row of
                        // kind "photo" reads "Photo pending", while kind "close" reads "Pending".
                        row.kind != "photo" -> "Pending"
                        else -> "Photo pending"
                    },
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = OnCardMuted,
                )
            }
        }
    }
}
