/*
 * Builds the profile screen: a title, an account card with the signed-in user's initials, name and
 * optional code, and a card of tappable rows for notifications, support, an expandable settings
 * section and log out. ProfileScreen reads the current user from SessionManager's state, so the
 * account card redraws whenever that user changes. The rows do not navigate themselves; each one
 * calls a callback from the caller, except log out, which launches logout with the session manager
 * and onLogout on the main dispatcher. The expanded flag for settings lives in ProfileScreen and
 * is passed down to SettingsRow, which animates its chevron, while AnimatedVisibility shows
 * ProfileSections beneath it. RowDivider, IconBadge and NestedSettingsRow give the rows shared
 * insets and icon styling.
 */
package uk.co.dorvevan.cis.cis.next.ui.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.model.LoginResponse
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.Ecru
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Takes one callback per destination instead of a navigator, so the caller decides what each tap
 * does; sessionManager is used both to read the user and to pass to logout.
 */
@Composable
fun ProfileScreen(
    sessionManager: SessionManager,
    onLogout: () -> Unit,
    onOpenPendingUploads: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenErrorLog: () -> Unit,
    onOpenAuditLog: () -> Unit
) {
    // collectAsState subscribes to the session's user state and recomposes on each change; the
    // value is null when no user is held, and the fallbacks below handle that case.
    val currentUser: LoginResponse? by sessionManager.currentUser.collectAsState()
    val scope = rememberCoroutineScope()
    // Held with remember rather than saved state, so the settings section starts collapsed
    // whenever this screen enters composition again.
    var settingsExpanded by remember { mutableStateOf(false) }

    // A null user, a null name or a blank name all fall back to "Officer", so officerName is never
    // blank.
    val officerName = currentUser?.name
        ?.takeIf { it.isNotBlank() }
        ?: "Officer"
    // A missing code becomes an empty string, which the account card treats as having no code and
    // hides.
    val officerCode = currentUser?.code.orEmpty()
    // Keyed on officerName, so initials are recomputed only when the name changes. The name is
    // split on runs of whitespace, and the first letter of at most two words is upper-cased: "
    // night shift lead " gives ["night", "shift", "lead"], then "NS"; the fallback name gives "O".
    val initials = remember(officerName) {
        officerName
            .trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString(separator = "") { part -> part.first().uppercase() }
            .ifEmpty { "?" }
    }

    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // scrolls with it rather than staying fixed at the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Profile",
            color = textOnNavy,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 20.dp)
        )

        // Account card, tagged with the anchor key "profile.account"; it shows the initials avatar
        // beside the name and the optional code.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .guideAnchor("profile.account"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = CardWhite),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 56dp circular avatar filled with a WarmSand-to-Ecru linear gradient, with the
                // initials centred on it.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(WarmSand, Ecru)
                            ),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = initials,
                        color = DeepBlue,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Column(modifier = Modifier.padding(start = 16.dp)) {
                    Text(
                        text = officerName,
                        color = OnCardPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // isNotBlank also hides a code made only of spaces, not just the empty string
                    // from orEmpty.
                    if (officerCode.isNotBlank()) {
                        Text(
                            text = officerCode,
                            color = OnCardMuted,
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Card(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = CardWhite),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // Each tappable row below applies guideAnchor, then clickable, then padding, so the
            // touch target and ripple cover the whole padded row and not just its content.
            Column {
                // Notifications
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .guideAnchor("profile.notifications")
                        .clickable(onClick = onOpenNotifications)
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconBadge(icon = Icons.Filled.Notifications, tint = WarmSand)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 16.dp)
                    ) {
                        Text(
                            text = "Notifications",
                            color = OnCardPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "Patrol duty reminders from the last 7 days",
                            color = OnCardMuted,
                            fontSize = 12.sp
                        )
                    }
                }

                RowDivider()

                // Support
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .guideAnchor("profile.support")
                        .clickable(onClick = onOpenSupport)
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconBadge(icon = Icons.AutoMirrored.Filled.HelpOutline, tint = WarmSand)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 16.dp)
                    ) {
                        Text(
                            text = "Support",
                            color = OnCardPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "Get help from technical support",
                            color = OnCardMuted,
                            fontSize = 12.sp
                        )
                    }
                }

                RowDivider()

                // Settings — expands in place to reveal nested items
                SettingsRow(
                    expanded = settingsExpanded,
                    onToggle = { settingsExpanded = !settingsExpanded }
                )

                // ProfileSections is composed only while settingsExpanded is true, and stays
                // during its exit animation; it receives the three callbacks for the nested
                // destinations.
                AnimatedVisibility(visible = settingsExpanded) {
                    ProfileSections(onOpenPendingUploads, onOpenErrorLog, onOpenAuditLog)
                }

                RowDivider()

                // Log Out
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .guideAnchor("profile.logout")
                        .clickable(onClick = {
                            // Navigation after logout must run on the main thread whichever
                            // dispatcher runs this screen's effects.
                            scope.launch(Dispatchers.Main) {
                                // The launch belongs to this screen's composition scope, so it is
                                // cancelled if the screen leaves composition before logout
                                // finishes.
                                logout(sessionManager, onLogout)
                            }
                        })
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconBadge(icon = Icons.AutoMirrored.Filled.ExitToApp, tint = WarmSand)
                    Text(
                        text = "Log Out",
                        color = WarmSand,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 16.dp)
                    )
                }
            }
        }
    }
}

/**
 * Inset divider between card rows; its 78dp start inset matches NestedSettingsRow's start padding,
 * so dividers and nested rows begin at the same edge.
 */
@Composable
private fun RowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 78.dp),
        thickness = 1.dp,
        color = CardBorder
    )
}

/**
 * Rounded 46dp badge: the background uses the tint at 10% alpha and the icon uses it at full
 * strength, so one colour drives both. The icon has no content description because each caller
 * places a text label beside it.
 */
@Composable
private fun IconBadge(icon: ImageVector, tint: Color) {
    Box(
        modifier = Modifier
            .size(46.dp)
            .background(
                color = tint.copy(alpha = 0.1f),
                shape = RoundedCornerShape(14.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = tint
        )
    }
}

/**
 * Stateless header for the settings section: expanded comes from ProfileScreen and onToggle flips
 * it there, so this row only shows the current state and requests changes.
 */
@Composable
private fun SettingsRow(expanded: Boolean, onToggle: () -> Unit) {
    // Animates between 0 and 180 degrees, so the ExpandMore chevron points down when collapsed and
    // up when expanded, turning smoothly on each toggle.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "settingsChevron"
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .guideAnchor("profile.settings")
            .clickable(onClick = onToggle)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconBadge(icon = Icons.Filled.Settings, tint = WarmSand)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp)
        ) {
            Text(
                text = "Settings",
                color = OnCardPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "App preferences",
                color = OnCardMuted,
                fontSize = 12.sp
            )
        }
        // Unlike the other icons, this one has a content description, and it names the action a
        // tap will take: "Expand" while collapsed and "Collapse" while open.
        Icon(
            imageVector = Icons.Filled.ExpandMore,
            contentDescription = if (expanded) "Collapse" else "Expand",
            modifier = Modifier.rotate(chevronRotation),
            tint = OnCardMuted
        )
    }
}

/**
 * Smaller, indented row for nested items, internal so code outside this file can use it. tint
 * colours only the icon, while the label and subtitle are always OnCardMuted.
 */
@Composable
internal fun NestedSettingsRow(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    subtitle: String,
    tint: Color = OnCardMuted,
    anchor: String? = null
) {
    // guideAnchor is applied only when anchor is non-null; with null, the modifier chain passes
    // through unchanged. The 78dp start padding places the content after the 66dp that a top-level
    // row's padding and badge take up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (anchor != null) it.guideAnchor(anchor) else it }
            .clickable(onClick = onClick)
            .padding(start = 78.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(
                text = label,
                color = OnCardMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = subtitle,
                color = OnCardMuted,
                fontSize = 11.sp
            )
        }
    }
}
