/*
 * Shows the patrols for the site and officer in a PatrolSession, with Snap Patrol offered first.
 * PatrolListScreen gets a PatrolListViewModel through a factory built from the session, session
 * manager and application context. It collects the view model's uiState together with
 * ConnectivityObserver's online and manual-offline flows. A rounded gradient header holds the
 * logo, refresh and switch actions and a connectivity badge, with an offline banner and an
 * optional cached-list notice below it. The body shows a spinner, an error with retry, or a lazy
 * list of SnapPatrolCard and PatrolCard rows, and taps go back out through the navigation
 * callbacks.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.R
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.components.ConnectivityBadge
import uk.co.dorvevan.cis.cis.next.ui.components.ErrorState
import uk.co.dorvevan.cis.cis.next.ui.components.ManualOfflineBanner
import uk.co.dorvevan.cis.cis.next.ui.guides.content.HomeGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.Ecru
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Top and bottom stops of the screen's backdrop gradient, white fading to a pale grey behind the
 * header and list.
 */
private val LightBackgroundTop = Color(0xFFFFFFFF)
private val LightBackgroundBottom = Color(0xFFF3F4F7)

/**
 * The caller supplies navigation as lambdas, so this screen never navigates itself. Back is wired
 * straight to the header, while switching and Snap Patrol pass their callback into the view model,
 * which decides when to invoke it.
 */
@Composable
fun PatrolListScreen(
    session: PatrolSession,
    sessionManager: SessionManager,
    onBack: () -> Unit,
    onSwitchOfficerOrSite: () -> Unit,
    onOpenPatrol: (PatrolModel) -> Unit
) {
    // The application context, not the activity, goes into the factory, so the view model, which
    // can outlive this composition, holds no activity reference.
    val context = LocalContext.current.applicationContext
    // viewModel() returns the instance already stored for the current owner and runs the factory
    // only when none exists yet. A different session passed on a later composition therefore does
    // not reach an existing view model.
    val viewModel: PatrolListViewModel = viewModel(
        factory = PatrolListViewModel.Factory(session, sessionManager, context)
    )
    // Every new state the view model emits triggers recomposition. The header subtitle reads
    // uiState.session rather than the session parameter, so it follows whatever session the view
    // model holds.
    val uiState by viewModel.uiState.collectAsState()
    // These are app-wide flows on ConnectivityObserver rather than per-screen state. isOnline
    // drives only the badge, while isManual drives both the badge and the banner below the header.
    val isOnline by ConnectivityObserver.isOnline.collectAsState()
    val isManual by ConnectivityObserver.isManualOfflineOverride.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(LightBackgroundTop, LightBackgroundBottom)
                )
            )
    ) {
        // The outer column stacks the header, banner and optional notice, and the loading, error
        // or list body takes whatever height remains.
        Column(modifier = Modifier.fillMaxSize()) {
            // clip comes before background, so the navy-to-deep-blue gradient is painted inside
            // the rounded bottom corners; swapping them would paint square corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(
                        RoundedCornerShape(
                            bottomStart = 24.dp,
                            bottomEnd = 24.dp
                        )
                    )
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                navyPrimary,
                                DeepBlue
                            )
                        )
                    )
            ) {
                // Width is 55% of the header and height follows from the fixed aspect ratio. For
                // example, a 360 dp header gives a logo about 198 dp wide and 62 dp tall.
                Image(
                    painter = painterResource(id = R.drawable.cis_triple_logo_white),
                    contentDescription = "CIS",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 16.dp)
                        .fillMaxWidth(0.55f)
                        .aspectRatio(3.1843138f)
                )
                // The subtitle joins site and officer names with a middle dot. Refresh is disabled
                // while isLoading is true, so no second load can be requested until the current
                // one ends. The guideAnchor strings let the PATROL_LIST guide point at these
                // buttons.
                AppScreenHeader(
                    title = "Patrols",
                    onBack = onBack,
                    subtitle = "${uiState.session.siteName} · " + uiState.session.officerName,
                    guide = HomeGuides.PATROL_LIST,
                    actions = {
                        IconButton(
                            onClick = { viewModel.loadPatrols() },
                            modifier = Modifier.guideAnchor("patrols.refresh"),
                            enabled = !uiState.isLoading
                        ) { Icon(Icons.Filled.Refresh, null) }
                        IconButton(
                            onClick = { viewModel.switchOfficerOrSite(onSwitchOfficerOrSite) },
                            modifier = Modifier.guideAnchor("patrols.switch")
                        ) { Icon(Icons.Filled.SwapHoriz, null) }
                    }
                )
                // The row left-aligns the badge under the title with a 20 dp start inset matching
                // the list's horizontal padding.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The wrapping Box carries the guide anchor for the badge. Tapping the badge
                    // flips the global manual-offline override, the same flag the banner below
                    // resumes from.
                    Box(modifier = Modifier.guideAnchor("patrols.connectivity")) {
                        ConnectivityBadge(
                            isOffline = !isOnline,
                            isManualOffline = isManual,
                            onToggleManual = { ConnectivityObserver.toggleManualOfflineOverride() }
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
            }

            // The banner sits outside the header and above every body state, so it stays visible
            // during loading and errors. Its resume action calls the same toggle as the badge.
            ManualOfflineBanner(
                isManualOffline = isManual,
                onResume = { ConnectivityObserver.toggleManualOfflineOverride() }
            )

            // This notice is checked on its own, not as part of the chain below, so it can appear
            // above the spinner or error state as well as above the list.
            if (uiState.isShowingCachedList) {
                Text(
                    "Offline — showing the last saved patrol list. Pull refresh once you're back online.",
                    color = OnCardMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp)
                )
            }
            // Loading wins over an error, and an error wins over the list. If errorMessage is
            // still set while a reload runs, only the spinner is shown until isLoading clears.
            if (uiState.isLoading) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = WarmSand) }
            } else if (uiState.errorMessage != null) {
                // uiState is a delegated property, so the null check above does not smart-cast
                // errorMessage, and orEmpty turns it into a String. Retry is the same loadPatrols
                // used by the refresh button.
                ErrorState(
                    uiState.errorMessage.orEmpty(),
                    viewModel::loadPatrols
                )
            } else {
                // The list fills the width, but its height is bounded by the parent column, so it
                // scrolls beneath the fixed header.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(
                        horizontal = 20.dp,
                        vertical = 16.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The Snap Patrol card is always the first item, including when no patrols are
                    // assigned, so a site with an empty list can still be patrolled this way.
                    item {
                        // While isFetchingSnapPatrol is true the card is disabled and shows a
                        // spinner. onOpenPatrol is handed to the view model so it can call it once
                        // it has a patrol to open.
                        SnapPatrolCard(uiState.isFetchingSnapPatrol) {
                            viewModel.openSnapPatrol(onOpenPatrol)
                        }
                    }
                    // An empty list shows a centred message below the Snap Patrol card instead of
                    // any patrol rows.
                    if (uiState.patrols.isEmpty()) {
                        item {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 30.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    "No patrols assigned",
                                    color = OnCardPrimary,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    "Patrol details will appear here once the office creates a patrol for your site.",
                                    color = OnCardMuted,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    } else {
                        // The index is ignored and no key is given, so rows are identified by
                        // position. A refresh that reorders patrols rebinds each slot to whichever
                        // patrol now sits there.
                        itemsIndexed(uiState.patrols) { _, patrol ->
                            PatrolCard(
                                patrol = patrol,
                                onClick = { onOpenPatrol(patrol) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders the Snap Patrol entry. clickable is disabled while isLoading is true, so a second tap
 * cannot start another fetch before the first returns. The guide anchor sits on the whole card.
 */
@Composable
private fun SnapPatrolCard(
    isLoading: Boolean,
    onClick: () -> Unit
) {
    // Snap Patrol entry: its gradient icon sets it apart from the regular patrol cards below.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .guideAnchor("patrols.snap")
            .clickable(enabled = !isLoading, onClick = onClick)
            .border(1.dp, CardBorder, RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 44 dp circle filled with a sand-to-ecru gradient behind a bolt icon, the same size
            // as the route icon circle in PatrolCard so the rows line up.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        Brush.linearGradient(listOf(WarmSand, Ecru)),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Bolt, null, tint = DeepBlue)
            }
            // weight(1f) lets the text take the width left over after the icon and the trailing
            // indicator, so long text wraps rather than pushing the chevron off the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp)
            ) {
                Text(
                    "Snap Patrol",
                    color = OnCardPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp
                )
                Text(
                    "Scan any checkpoint on this site, in any order.",
                    color = OnCardMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // The trailing slot swaps the chevron for a small spinner while loading, so the card
            // keeps its width and only this corner changes.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = WarmSand,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(Icons.Filled.ChevronRight, null, tint = OnCardMuted)
            }
        }
    }
}

/**
 * One row per patrol. The card is always clickable, closed patrols included, and the optional
 * modifier is applied before the card's own fill, click and border.
 */
@Composable
private fun PatrolCard(
    patrol: PatrolModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .border(1.dp, CardBorder, RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A deep blue circle at 8% alpha, a faint tint behind the route icon in full deep
            // blue.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(DeepBlue.copy(alpha = 0.08f), CircleShape),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.Route, null, tint = DeepBlue) }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp)
            ) {
                Text(
                    patrol.patrolName,
                    color = OnCardPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp
                )
                // The second line reads as branch, middle dot, then site, taken from the patrol
                // rather than from the session.
                Text(
                    "${patrol.branchName} · ${patrol.siteName}",
                    color = OnCardMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
                Row(
                    modifier = Modifier.padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .background(
                                WarmSand.copy(alpha = 0.18f),
                                RoundedCornerShape(10.dp)
                            )
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        // The count is the size of the patrol's checkPoints list, read directly
                        // from the model on each composition.
                        Text(
                            "${patrol.checkPoints.size} check points",
                            color = DeepBlue,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The Closed pill appears only when isClosed is true. Start padding is applied
                    // before background, so the 8 dp gap sits outside the grey pill, not inside
                    // it.
                    if (patrol.isClosed) Box(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .background(
                                Color(0xFFF5F6F8),
                                RoundedCornerShape(10.dp)
                            )
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        Text(
                            "Closed",
                            color = OnCardMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // The trailing chevron has 8 dp of start padding so it never touches the weighted text
            // column, even when the text fills its space.
            Icon(
                Icons.Filled.ChevronRight,
                null,
                tint = OnCardMuted,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
}
