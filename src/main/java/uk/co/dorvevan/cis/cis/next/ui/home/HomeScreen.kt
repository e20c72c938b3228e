/*
 * Builds the signed-in home screen: a bottom tab bar, an animated content area and a help button
 * for each tab. HomeScreen reads the current user from SessionManager, works out which of Patrols,
 * Forms and Assets the account may use, and starts on the first one allowed, or on Profile if none
 * is. HomeTabItems draws the bar with disallowed areas disabled and writes taps back into
 * HomeScreen's selectedTab state. HomeTabContent turns that state into a landing card, the patrol
 * duties view or the profile screen. Every action on these screens goes out through the callbacks
 * passed into HomeScreen.
 */
package uk.co.dorvevan.cis.cis.next.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.R
import uk.co.dorvevan.cis.cis.next.data.model.LoginResponse
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideHelpButton
import uk.co.dorvevan.cis.cis.next.ui.guides.content.HomeGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.patrolduty.UpcomingDutiesCard
import uk.co.dorvevan.cis.cis.next.ui.profile.ProfileScreen
import uk.co.dorvevan.cis.cis.next.ui.patrolduty.UpcomingDutiesViewModel
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Top-level home screen. The permission flags come from the session's current user, so a null user
 * gives all three flags false and the Profile tab. Each onOpen callback is passed down unchanged
 * to the tab that uses it, and onLogout and the support, notification and log callbacks reach only
 * ProfileScreen.
 */
@Composable
fun HomeScreen(
    sessionManager: SessionManager,
    onOpenForms: () -> Unit,
    onOpenPatrol: () -> Unit,
    onOpenAssets: () -> Unit,
    onOpenPendingUploads: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenErrorLog: () -> Unit,
    onOpenAuditLog: () -> Unit,
    onLogout: () -> Unit
) {
    // Collected as Compose state, so a new LoginResponse from the session recomposes the screen
    // and recomputes the flags below.
    val user by sessionManager.currentUser.collectAsState()
    // Comparing with `== true` makes a null user count as false, so a missing user never enables
    // an area.
    val canPatrol = user?.isAppUserPatrol == true
    val canForms = user?.isFormsApp == true
    val canAssets = user?.isAppAssetManager == true

    // Priority order is Patrols, Forms, Assets, then Profile. For example, an account with forms
    // and assets but no patrol rights starts on Forms.
    val defaultTab = when {
        canPatrol -> HomeTab.PATROLS
        canForms -> HomeTab.FORMS
        canAssets -> HomeTab.ASSETS
        else -> HomeTab.PROFILE
    }
    // Keyed on defaultTab, so a change in the user's permissions discards the remembered tab,
    // including one picked by hand, and resets to the new default. For example, it starts on
    // PROFILE while the user is null, then switches to PATROLS once a user with patrol rights
    // arrives.
    var selectedTab by remember(defaultTab) { mutableStateOf(defaultTab) }

    // One colour set is shared by all bar items. Disabled items use the muted text colour at 35%
    // alpha, so areas the account lacks look greyed out.
    val navItemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = WarmSand,
        selectedTextColor = WarmSand,
        indicatorColor = WarmSand.copy(alpha = 0.16f),
        unselectedIconColor = textOnNavyMuted,
        unselectedTextColor = textOnNavyMuted,
        disabledIconColor = textOnNavyMuted.copy(alpha = 0.35f),
        disabledTextColor = textOnNavyMuted.copy(alpha = 0.35f)
    )

    // The bar is tagged "home.tabs" for the guides. The content Box is padded by the Scaffold's
    // insets so it never sits under the bar.
    Scaffold(
        bottomBar = {
            NavigationBar(
                modifier = Modifier.guideAnchor("home.tabs"),
                containerColor = DeepBlue,
                tonalElevation = 0.dp
            ) {
                // Tapping an enabled item writes selectedTab here. That one state change drives
                // both the AnimatedContent and the choice of help guide below.
                HomeTabItems(
                    selectedTab = selectedTab,
                    onTabSelected = { selectedTab = it },
                    showPatrols = canPatrol,
                    itemColors = navItemColors,
                    showForms = canForms,
                    showAssets = canAssets
                )
            }
        },
        containerColor = navyPrimary
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(
                    Brush.verticalGradient(listOf(navyPrimary, DeepBlue))
                )
        ) {
            // The old tab fades out over 90 ms and the new one fades in over 220 ms after a 90 ms
            // delay, so the two barely overlap and a switch takes about 310 ms. The lambda's tab,
            // not selectedTab, is passed down so the outgoing content keeps drawing its own tab
            // while it fades.
            AnimatedContent(
                targetState = selectedTab,
                transitionSpec = {
                    fadeIn(
                        animationSpec = tween(
                            durationMillis = 220,
                            delayMillis = 90,
                            easing = LinearOutSlowInEasing
                        )
                    ) togetherWith fadeOut(
                        animationSpec = tween(
                            durationMillis = 90,
                            easing = FastOutLinearInEasing
                        )
                    )
                },
                label = "homeTabContent"
            ) { tab ->
                HomeTabContent(
                    selectedTab = tab,
                    onOpenPatrol = onOpenPatrol,
                    onOpenForms = onOpenForms,
                    onOpenAssets = onOpenAssets,
                    sessionManager = sessionManager,
                    onLogout = onLogout,
                    onOpenPendingUploads = onOpenPendingUploads,
                    onOpenSupport = onOpenSupport,
                    onOpenNotifications = onOpenNotifications,
                    onOpenErrorLog = onOpenErrorLog,
                    onOpenAuditLog = onOpenAuditLog,
                    user = user
                )
            }
            // Chosen from the live selectedTab, not the animating one, so the button changes at
            // once while the content is still fading. The when is exhaustive over HomeTab, so any
            // new tab value must be handled here too.
            val helpGuide = when (selectedTab) {
                HomeTab.PATROLS -> HomeGuides.PATROLS_TAB
                HomeTab.FORMS -> HomeGuides.FORMS_TAB
                HomeTab.ASSETS -> HomeGuides.ASSETS_TAB
                HomeTab.PROFILE -> HomeGuides.PROFILE
                HomeTab.POST_ROOM -> null
            }
            // POST_ROOM has no guide, so no help button is drawn on it. The button is declared
            // after AnimatedContent in the Box, so it draws on top at the top-right corner.
            if (helpGuide != null) {
                GuideHelpButton(
                    guide = helpGuide,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 6.dp, end = 8.dp),
                    tint = textOnNavyMuted
                )
            }
        }
    }
}

/**
 * Patrol tab. With no user id, or with no upcoming duties, it shows the shared landing card. With
 * at least one duty it shows the logo, UpcomingDutiesCard and a separate start card instead.
 */
@Composable
fun PatrolsTabContent(userId: Int?, onOpenPatrol: () -> Unit) {
    // The ViewModel is only obtained when userId is non-null, and its Factory receives that id.
    // Otherwise upcomingDutiesState is null.
    val upcomingDutiesState = userId?.let { id ->
        val vm: UpcomingDutiesViewModel = viewModel(factory = UpcomingDutiesViewModel.Factory(id))
        val state by vm.uiState.collectAsState()
        state
    }
    // isNullOrEmpty covers both a null state and an empty duties list, so either case falls
    // through to the landing card.
    val dutiesActive = !upcomingDutiesState?.duties.isNullOrEmpty()

    if (!dutiesActive) {
        TabLanding(
            title = "Patrol",
            subtitle = "Start or continue a site patrol",
            icon = Icons.AutoMirrored.Filled.DirectionsWalk,
            ctaLabel = "Start Patrol",
            onClick = onOpenPatrol
        )
        // The early return keeps the landing layout and the duties layout mutually exclusive.
        return
    }

    // Scrolls vertically so the logo, duties card and start card all stay reachable when together
    // they are taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo is 55% of the column's width, and aspectRatio sets its height to width /
        // 3.1843138; for example, 200 dp wide gives about 62.8 dp tall. The padding comes before
        // the size, so it adds space outside the image.
        Image(
            painter = painterResource(R.drawable.cis_triple_logo_white),
            contentDescription = "CIS",
            modifier = Modifier
                .padding(top = 28.dp, bottom = 24.dp)
                .fillMaxWidth(0.55f)
                .aspectRatio(3.1843138f)
        )
        // The `!!` cannot fail here: dutiesActive is only true when upcomingDutiesState is
        // non-null, and that state needs a non-null userId. The card receives the id, not the
        // already collected state.
        UpcomingDutiesCard(
            userId = userId!!,
            modifier = Modifier
                .padding(bottom = 16.dp)
                .guideAnchor("home.upcoming-duties")
        )
        // Offers the same title, subtitle and action as the landing card, so Start Patrol stays
        // available whether or not duties are listed.
        StartPatrolCard(onClick = onOpenPatrol)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Card form of the patrol landing, shown below the duties list and tagged "home.start-patrol" for
 * the guides.
 */
@Composable
private fun StartPatrolCard(onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .guideAnchor("home.start-patrol"),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 56 dp circle behind a 28 dp icon, filled with a diagonal gradient from sand to
                // a faint blue. TabLandingBody draws the same badge at 64 dp and 30 dp.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(
                            brush = Brush.linearGradient(listOf(WarmSand, DeepBlue.copy(alpha = 0.2f))),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.DirectionsWalk, contentDescription = null, modifier = Modifier.size(28.dp), tint = DeepBlue)
                }
                // weight(1f) lets the text column take all of the row's width left after the 56 dp
                // badge.
                Column(modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp)) {
                    Text("Patrol", color = OnCardPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Start or continue a site patrol",
                        modifier = Modifier.padding(top = 2.dp),
                        color = OnCardMuted,
                        fontSize = 13.sp
                    )
                }
            }
            // A full-width 52 dp button. Its onClick is the onOpenPatrol callback passed in from
            // PatrolsTabContent.
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue)
            ) { Text("Start Patrol") }
        }
    }
}

/**
 * Full-screen landing used by Forms, Assets and the patrol tab when it has no duties. It centres
 * TabLandingBody both ways inside 24 dp of padding.
 */
@Composable
fun TabLanding(
    title: String,
    subtitle: String,
    icon: ImageVector,
    ctaLabel: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TabLandingBody(title, subtitle, icon, ctaLabel, onClick)
    }
}

/**
 * Draws the logo above a card holding the icon badge, title, subtitle and action button. The
 * button is always tagged "home.landing-cta", so every tab that uses this layout exposes the same
 * guide anchor.
 */
@Composable
private fun TabLandingBody(
    title: String,
    subtitle: String,
    icon: ImageVector,
    ctaLabel: String,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Here the logo takes 95% of the width. Its bottom padding is applied after aspectRatio,
        // so it falls inside the sized area rather than below it.
        Image(
            painter = painterResource(R.drawable.cis_triple_logo_white),
            contentDescription = "CIS",
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .aspectRatio(3.1843138f)
                .padding(bottom = 24.dp)
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = CardWhite),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(
                            brush = Brush.linearGradient(listOf(WarmSand, DeepBlue.copy(alpha = 0.2f))),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = DeepBlue)
                }
                Text(title, modifier = Modifier.padding(top = 18.dp), color = OnCardPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 6.dp, bottom = 24.dp),
                    color = OnCardMuted,
                    fontSize = 14.sp
                )
                // Its colours are the reverse of StartPatrolCard's button: navy fill, sand text
                // and a 1.5 dp sand border. The label is drawn by CtaText.
                Button(
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .guideAnchor("home.landing-cta"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = navyPrimary,
                        contentColor = WarmSand
                    ),
                    border = BorderStroke(1.5.dp, WarmSand)
                ) { CtaText(ctaLabel) }
            }
        }
    }
}

/**
 * One bar item for each area tab and Profile. An area the account doesn't have stays visible but
 * disabled (greyed out), as the home guide describes. POST_ROOM has no content, so no item.
 */
@Composable
private fun RowScope.HomeTabItems(
    selectedTab: HomeTab,
    onTabSelected: (HomeTab) -> Unit,
    showPatrols: Boolean,
    itemColors: NavigationBarItemColors,
    showForms: Boolean,
    showAssets: Boolean
) {
    // List order sets the bar order from left to right. Each entry pairs a (tab, label, icon)
    // triple with its enabled flag, and Profile is always true, so at least one item can always be
    // selected.
    val items = listOf(
        Triple(HomeTab.PATROLS, "Patrols", Icons.AutoMirrored.Filled.DirectionsWalk) to showPatrols,
        Triple(HomeTab.FORMS, "Forms", Icons.Filled.Description) to showForms,
        Triple(HomeTab.ASSETS, "Assets", Icons.Filled.Inventory2) to showAssets,
        Triple(HomeTab.PROFILE, "Profile", Icons.Filled.Person) to true
    )
    for ((item, enabled) in items) {
        val (tab, label, icon) = item
        // Disabled items still appear but ignore taps, so the bar can only move selectedTab to a
        // tab the account may use. Only the Profile item carries a guide anchor.
        NavigationBarItem(
            selected = selectedTab == tab,
            onClick = { onTabSelected(tab) },
            icon = { Icon(icon, contentDescription = null) },
            label = { Text(label) },
            enabled = enabled,
            colors = itemColors,
            modifier = if (tab == HomeTab.PROFILE) Modifier.guideAnchor("home.tab-profile") else Modifier
        )
    }
}

/**
 * Maps a tab to its content. It is called from AnimatedContent with the tab being drawn, which is
 * the outgoing one during a fade.
 */
@Composable
private fun HomeTabContent(
    selectedTab: HomeTab,
    onOpenPatrol: () -> Unit,
    onOpenForms: () -> Unit,
    onOpenAssets: () -> Unit,
    sessionManager: SessionManager,
    onLogout: () -> Unit,
    onOpenPendingUploads: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenErrorLog: () -> Unit,
    onOpenAuditLog: () -> Unit,
    user: LoginResponse?
) {
    when (selectedTab) {
        // user?.id may be null, and PatrolsTabContent then skips the duties ViewModel and shows
        // the landing card.
        HomeTab.PATROLS -> PatrolsTabContent(userId = user?.id, onOpenPatrol = onOpenPatrol)
        HomeTab.FORMS -> TabLanding(
            title = "Forms",
            subtitle = "Site, company, incident and duty manager forms",
            icon = Icons.Filled.Description,
            ctaLabel = "Open Forms",
            onClick = onOpenForms
        )
        HomeTab.ASSETS -> TabLanding(
            title = "Asset Manager",
            subtitle = "Scan, check in or out and browse assets",
            icon = Icons.Filled.Inventory2,
            ctaLabel = "Open Asset Manager",
            onClick = onOpenAssets
        )
        // Profile receives the session manager and all the profile-side callbacks, while each of
        // the other tabs gets only its one open callback.
        HomeTab.PROFILE -> ProfileScreen(
            sessionManager = sessionManager,
            onLogout = onLogout,
            onOpenPendingUploads = onOpenPendingUploads,
            onOpenSupport = onOpenSupport,
            onOpenNotifications = onOpenNotifications,
            onOpenErrorLog = onOpenErrorLog,
            onOpenAuditLog = onOpenAuditLog
        )
        // The post room has no screen yet.
        HomeTab.POST_ROOM -> Unit
    }
}

/** The label of a landing card's call-to-action button. */
@Composable
private fun CtaText(label: String) {
    // Only size and weight are set here; the colour comes from the enclosing Button's
    // contentColor.
    Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
