/*
 * Builds the forms menu, where each card opens one kind of form, and shows only the cards the
 * signed-in user's flags allow. FormsMenuScreen reads the current user from the SessionManager and
 * builds an ordered list of FormTile values. Each value carries its text, icon, guide anchor and a
 * click callback passed in by the caller. The screen renders that list in a LazyColumn under a
 * header, and FormTileCard draws each tile. The cards hold no state, so navigation is left
 * entirely to the callbacks.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.WarningAmber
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
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.guides.content.HomeGuides
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

@Composable
fun FormsMenuScreen(
    sessionManager: SessionManager,
    onBack: () -> Unit,
    onOpenDutyManagerLog: (DutyManagerVersion) -> Unit,
    onOpenCompanyForms: () -> Unit,
    onOpenSiteForms: () -> Unit,
    onOpenIncidentReport: () -> Unit,
) {
    // Collecting the session flow as state means a change of user recomposes the screen and
    // rebuilds the tile list. While no user is signed in the value is null, and every role check
    // below is false.
    val currentUser by sessionManager.currentUser.collectAsState()

    // The order of the add calls is the display order. For example, a user with isAppUserIM and
    // isDm2App true but isDm1App false sees Site Forms, Company Forms, Incident Report and then
    // Duty Manager Log (V2).
    val tiles = buildList {
        add(
            FormTile(
                title = "Site Forms",
                subtitle = "View and complete forms for your sites",
                icon = Icons.Filled.LocationOn,
                enabled = true,
                anchor = "forms.site-forms",
                onClick = onOpenSiteForms,
            ),
        )
        add(
            FormTile(
                title = "Company Forms",
                subtitle = "View and complete company forms",
                icon = Icons.Filled.Description,
                enabled = true,
                anchor = "forms.company-forms",
                onClick = onOpenCompanyForms,
            ),
        )
        // The safe call yields a nullable Boolean, so comparing with true treats both a null user
        // and a false flag as "hide this tile".
        if (currentUser?.isAppUserIM == true) {
            add(
                FormTile(
                    title = "Incident Report",
                    subtitle = "Report a new incident",
                    icon = Icons.Filled.WarningAmber,
                    enabled = true,
                    anchor = "forms.incident-report",
                    onClick = onOpenIncidentReport,
                ),
            )
        }
        // The V1 and V2 checks are independent, so a user with both flags gets two Duty Manager
        // cards. Each card wraps the shared callback in a lambda that fixes the DutyManagerVersion
        // it passes on.
        if (currentUser?.isDm1App == true) {
            add(
                FormTile(
                    title = "Duty Manager Log",
                    subtitle = "Standard site visit report",
                    icon = Icons.AutoMirrored.Filled.Assignment,
                    enabled = true,
                    anchor = "forms.duty-manager-log",
                    onClick = { onOpenDutyManagerLog(DutyManagerVersion.V1) },
                ),
            )
        }
        if (currentUser?.isDm2App == true) {
            add(
                FormTile(
                    title = "Duty Manager Log (V2)",
                    subtitle = "Site-specific questions",
                    icon = Icons.AutoMirrored.Filled.FactCheck,
                    enabled = true,
                    anchor = "forms.duty-manager-log-v2",
                    onClick = { onOpenDutyManagerLog(DutyManagerVersion.V2) },
                ),
            )
        }
    }

    // The gradient fills the whole screen, behind both the header and the scrolling list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The header owns the back action and links the screen to the forms-menu guide.
            AppScreenHeader(
                title = "Forms",
                onBack = onBack,
                guide = HomeGuides.FORMS_MENU,
            )
            // The content padding keeps the first and last cards clear of the screen edges while
            // scrolling, and spacedBy puts a 14dp gap between cards.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // No item keys are given, so items are tracked by position. That fits here because
                // the list is rebuilt in a fixed order.
                items(tiles) { tile ->
                    FormTileCard(tile)
                }
            }
        }
    }
}

@Composable
internal fun FormTileCard(tile: FormTile) {
    // The enabled flag controls both clickability and the look of the card. A disabled tile
    // ignores taps, has zero elevation and uses muted colours for its icon and title.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .guideAnchor(tile.anchor)
            .clickable(enabled = tile.enabled, onClick = tile.onClick),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        shape = RoundedCornerShape(18.dp),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (tile.enabled) 5.dp else 0.dp,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 48dp tinted rounded square centres the 24dp icon, so every card lines up whatever
            // the icon shape.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(DeepBlue.copy(alpha = 0.06f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon sits next to the title and adds nothing for screen readers, so its
                // content description is null.
                Icon(
                    tile.icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (tile.enabled) WarmSand else OnCardMuted,
                )
            }
            Spacer(modifier = Modifier.size(14.dp))
            // weight(1f) gives the text column all the width left after the icon and spacer, which
            // pushes the chevron to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    tile.title,
                    color = if (tile.enabled) OnCardPrimary else OnCardMuted,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The subtitle stays muted whether the tile is enabled or not.
                Text(tile.subtitle, color = OnCardMuted, fontSize = 13.sp)
            }
            // The chevron appears only on enabled tiles, so a disabled card gives no hint that it
            // can be opened.
            if (tile.enabled) {
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = OnCardMuted,
                )
            }
        }
    }
}
