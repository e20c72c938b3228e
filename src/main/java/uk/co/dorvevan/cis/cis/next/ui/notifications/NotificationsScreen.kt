/*
 * Shows one user's patrol duty reminder history as a Compose screen on a navy-to-deep-blue
 * gradient. NotificationsScreen gets a NotificationsViewModel built for the given user id and
 * collects its uiState. From that state it renders exactly one body below the header: a spinner,
 * an error with retry, an empty message, or a lazy list of NotificationRow cards. The list shows
 * whatever notifications the state holds, and this code does no filtering, sorting or date
 * windowing of its own.
 */
package uk.co.dorvevan.cis.cis.next.ui.notifications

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
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolDutyNotificationHistoryDto
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.components.ErrorState
import uk.co.dorvevan.cis.cis.next.ui.guides.content.ProfileGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.patrolduty.formatDueLocal
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

@Composable
fun NotificationsScreen(
    userId: Int,
    onBack: () -> Unit,
) {
    // viewModel() returns the instance already stored for this owner and class when one exists. So
    // the factory, and the userId it captures, is only used when the view model is first created.
    val viewModel: NotificationsViewModel = viewModel(
        factory = NotificationsViewModel.Factory(userId),
    )
    // Reading through the delegate recomposes the screen each time uiState emits a new value.
    val state by viewModel.uiState.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            AppScreenHeader(
                title = "Notifications",
                onBack = onBack,
                subtitle = "Last 7 days",
                guide = ProfileGuides.NOTIFICATIONS,
            )

            // The branches are checked in order, so precedence matters. A state that is loading
            // and also has an error shows the spinner, and an error hides any notifications still
            // held in the list.
            when {
                state.isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = WarmSand)
                    }
                }
                state.errorMessage != null -> {
                    // This branch only runs when errorMessage is non-null. The elvis fallback is
                    // there only because a property reached through the delegated state can't be
                    // smart-cast. Retry hands control back to the view model's refresh.
                    ErrorState(message = state.errorMessage ?: "", onRetry = viewModel::refresh)
                }
                state.notifications.isEmpty() -> {
                    EmptyState()
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 20.dp),
                    ) {
                        // occurrenceId is the item key, so row identity survives refreshes and
                        // reordering. Keys must be unique within the list, or the lazy list throws
                        // at runtime. Only index 0 gets the guide anchor modifier, so exactly one
                        // row, the first, is tagged "notifications.first-notification".
                        itemsIndexed(
                            state.notifications,
                            key = { _, n -> n.occurrenceId },
                        ) { index, n ->
                            NotificationRow(n, if (index == 0) Modifier.guideAnchor("notifications.first-notification") else Modifier)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one history entry as a white card with a bell badge, a fixed title, a "patrol · site" line
 * and the send time. The caller's modifier starts the chain, so a guide anchor measures the whole
 * card, including its vertical padding.
 */
@Composable
internal fun NotificationRow(
    notification: PatrolDutyNotificationHistoryDto,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(WarmSand.copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.NotificationsNone,
                    contentDescription = null,
                    tint = WarmSand,
                    modifier = Modifier.size(20.dp),
                )
            }
            // weight(1f) gives this column whatever width is left after the badge and the trailing
            // time. On narrow screens the title and names squeeze rather than the time.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
            ) {
                // The title is the same for every entry. Nothing in the notification changes it.
                Text(
                    "Patrol due soon",
                    color = OnCardPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
                Text(
                    "${notification.patrolName} · ${notification.siteName}",
                    color = OnCardMuted,
                    fontSize = 12.sp,
                )
            }
            // sentAtUtc is shown through formatDueLocal, the formatter imported from the patrol
            // duty screens, so times here render the same way they do there.
            Text(
                text = formatDueLocal(notification.sentAtUtc),
                color = OnCardMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Reached only after loading has finished with no error and an empty list. The "7 days" wording
 * matches the header subtitle but does not enforce any window itself.
 */
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses the same tinted circle and bell as a row badge, scaled up from 42dp to 64dp with a
        // 32dp icon instead of 20dp.
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(WarmSand.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.NotificationsNone,
                contentDescription = null,
                tint = WarmSand,
                modifier = Modifier.size(32.dp),
            )
        }
        Text(
            "No notifications in the last 7 days",
            color = textOnNavy,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            "Patrol duty reminders you've received will show up here.",
            color = textOnNavyMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
