package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.dorvevan.cis.cis.next.data.model.AssetFormSeed
import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.patrol.ActivePatrolStore
import uk.co.dorvevan.cis.cis.next.data.patrolduty.PatrolDutyRepository
import uk.co.dorvevan.cis.cis.next.data.session.SessionEvents
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideAnchorRegistry
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideController
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideOverlay
import uk.co.dorvevan.cis.cis.next.ui.guides.LocalGuideAnchors
import uk.co.dorvevan.cis.cis.next.ui.guides.LocalGuideController

const val ROUTE_LOGIN = "login"
const val ROUTE_MAIN_MENU = "mainMenu"
internal const val ROUTE_PATROL_OFFICER = "patrolOfficer"
internal const val ROUTE_PATROL_LIST = "patrolList"
internal const val ROUTE_PATROL_CHECKPOINT = "patrolCheckpoint"
internal const val ROUTE_PATROL_PENDING_UPLOADS = "patrolPendingUploads"
internal const val ROUTE_ASSET_MENU = "assetMenu"
internal const val ROUTE_ASSET_SCAN = "assetScan"
internal const val ROUTE_ASSET_LIST = "assetList"
internal const val ROUTE_ASSET_FORM = "assetForm"
internal const val ROUTE_ASSET_CHECKINOUT = "assetCheckInOut"
internal const val ROUTE_SUPPORT = "support"
internal const val ROUTE_NOTIFICATIONS = "notifications"
internal const val ROUTE_ERROR_LOG = "errorLog"
internal const val ROUTE_AUDIT_LOG = "auditLog"
internal const val ROUTE_FORMS_MENU = "formsMenu"
internal const val ROUTE_INCIDENT_REPORT = "incidentReport"
private const val ROUTE_DUTY_MANAGER_LOG = "dutyManagerLog/{version}"
internal const val ROUTE_COMPANY_FORMS_LIST = "companyFormsList"
/**
 * formId is declared as IntType, so the path segment must parse as an integer for the route to
 * match. The same holds for the site form view and responseId routes.
 */
private const val ROUTE_COMPANY_FORM_VIEW = "companyFormView/{formId}"
internal const val ROUTE_SITE_FORMS_LIST = "siteFormsList"
private const val ROUTE_SITE_FORM_VIEW = "siteFormView/{formId}"
private const val ROUTE_SITE_FORM_RESPONSE_DETAIL = "siteFormResponseDetail/{responseId}"

/** Lightweight gson saver for `rememberSaveable` so held state survives configuration changes. */
private fun <T : Any> jsonSaver(type: Class<T>) =
    Saver<T?, String>(
        save = { value -> if (value != null) NetworkModule.gson.toJson(value) else "" },
        restore = { json -> if (json.isBlank()) null else NetworkModule.gson.fromJson(json, type) },
    )

@Composable
fun AppNavHost(
    sessionManager: SessionManager,
    startDestination: String = ROUTE_LOGIN,
    pendingWidgetTarget: String? = null,
    /** Occurrence id from a widget deep link ("upcomingDuty" target); optional if unknown. */
    pendingOccurrenceId: Long? = null,
    onWidgetTargetConsumed: () -> Unit = {},
) {
    val navController = rememberNavController()
    // Reading .value here recomposes the host on every back stack change, which drives the
    // currentRoute keys of the effects below.
    val backStackEntry = navController.currentBackStackEntryAsState().value
    val currentRoute = backStackEntry?.destination?.route

    // remember keeps one repository for as long as AppNavHost stays composed.
    val patrolDutyRepository = remember { PatrolDutyRepository() }

    // Guided tour wiring: anchor registry and controller provided to every screen; the overlay is drawn
    // once, above the NavHost. Auto-dismiss on any navigation.
    val guideAnchors = remember { GuideAnchorRegistry() }
    val guideController = remember { GuideController() }
    // Keyed on currentRoute, so every route change restarts this effect and dismisses any open
    // guide.
    LaunchedEffect(currentRoute) { guideController.dismiss() }

    // React to session expiry regardless of where the user is in the graph. The collector lands them
    // back on Login and clears the back stack so they can't press Back into a now-unauthorised screen.
    LaunchedEffect(Unit) {
        // This collector runs for as long as AppNavHost is composed, so expiry is handled on every
        // screen.
        // LogoutCollector also clears the stored session, as SessionManager.renewIfNeeded expects
        // of this observer.
        // Navigation must run on the main thread whichever dispatcher runs the composition's
        // effects (a test host's resumes on the thread that completed the session store's write).
        withContext(Dispatchers.Main) {
            SessionEvents.expired.collect(LogoutCollector(sessionManager, navController))
        }
    }

    // Duty occurrence armed by a widget deep link or a resumed patrol, handed to the patrol screens.
    val pendingDutyOccurrence = rememberSaveable(stateSaver = jsonSaver(PendingDutyOccurrence::class.java)) {
        mutableStateOf<PendingDutyOccurrence?>(null)
    }

    // Widget deep-link handler. Once the graph is at (or can pop back to) the main menu, navigate through to
    // the requested destination and report the target as consumed. Otherwise the target stays parked and is
    // retried when the route changes.
    LaunchedEffect(pendingWidgetTarget, currentRoute) {
        val target = pendingWidgetTarget ?: return@LaunchedEffect
        // popBackStack returns true only when the main menu is already on the back stack, and it
        // pops every screen above it first. On a false result (for example while still on Login),
        // the target stays pending and this effect retries on the next route change.
        if (currentRoute == ROUTE_MAIN_MENU || navController.popBackStack(ROUTE_MAIN_MENU, inclusive = false)) {
            when (target) {
                "patrol" -> navController.navigate(ROUTE_PATROL_OFFICER)
                "siteForms" -> {
                    // The forms menu is pushed before the form itself so that Back from the form
                    // returns to the forms menu, not the main menu. The other form targets below
                    // do the same.
                    navController.navigate(ROUTE_FORMS_MENU)
                    navController.navigate(ROUTE_SITE_FORMS_LIST)
                }
                "upcomingDuty" -> {
                    // Returning here skips onWidgetTargetConsumed, so an "upcomingDuty" target
                    // without an occurrence id or a signed-in user stays pending and is retried on
                    // the next route change.
                    val oid = pendingOccurrenceId ?: return@LaunchedEffect
                    val userId = sessionManager.currentUser.value?.id ?: return@LaunchedEffect
                    // Resolve the occurrence's parent patrol + arm the duty checkpoint. If this fails the
                    // user still lands on the patrol officer screen.
                    val occ = runCatching {
                        patrolDutyRepository.getForOfficer(oid)
                    }.getOrNull()
                    // A failed or null lookup leaves pendingDutyOccurrence unchanged, but
                    // navigation below still happens, on the main thread (the lookup may resume
                    // this effect on the thread that finished the HTTP call).
                    withContext(Dispatchers.Main) {
                        if (occ != null) pendingDutyOccurrence.value = PendingDutyOccurrence(oid, occ.patrolId)
                        navController.navigate(ROUTE_PATROL_OFFICER)
                    }
                }
                "siteVisitAssessment" -> {
                    navController.navigate(ROUTE_FORMS_MENU)
                    // Fills the {version} argument of ROUTE_DUTY_MANAGER_LOG as a string, "V1"
                    // here and "V2" for the bespoke assessment.
                    navController.navigate("dutyManagerLog/V1")
                }
                "siteVisitAssessmentBespoke" -> {
                    navController.navigate(ROUTE_FORMS_MENU)
                    navController.navigate("dutyManagerLog/V2")
                }
                "incidentReport" -> {
                    navController.navigate(ROUTE_FORMS_MENU)
                    navController.navigate(ROUTE_INCIDENT_REPORT)
                }
                "companyForms" -> {
                    navController.navigate(ROUTE_FORMS_MENU)
                    navController.navigate(ROUTE_COMPANY_FORMS_LIST)
                }
                "pendingUploads" -> navController.navigate(ROUTE_PATROL_PENDING_UPLOADS)
            }
            // Reached only after the graph is at the main menu, whether or not the target string
            // matched a branch.
            onWidgetTargetConsumed()
        }
    }

    // Patrol session and patrol selected on the patrol screens, shared between them.
    // rememberSaveable so they survive configuration changes.
    val context = LocalContext.current
    // Held as gson JSON, where null is saved as an empty string. Each held type must round-trip
    // through NetworkModule.gson.
    val pendingPatrolSession = rememberSaveable(stateSaver = jsonSaver(PatrolSession::class.java)) {
        mutableStateOf<PatrolSession?>(null)
    }
    val pendingPatrol = rememberSaveable(stateSaver = jsonSaver(PatrolModel::class.java)) { mutableStateOf<PatrolModel?>(null) }

    // Resume an in-flight patrol on a cold start: a stored active patrol whose session hasn't expired lands
    // the officer straight back on the checkpoint screen.
    LaunchedEffect(Unit) {
        // After a configuration change, rememberSaveable restores pendingPatrol, so this check
        // stops the resume from pushing the patrol screens a second time.
        if (startDestination == ROUTE_MAIN_MENU && pendingPatrol.value == null) {
            val store = ActivePatrolStore(context)
            val active = store.load() ?: return@LaunchedEffect
            // An expiry time equal to now counts as expired.
            if (active.session.officerSessionExpiresAt <= System.currentTimeMillis()) {
                store.clear() // session expired — drop it
                return@LaunchedEffect
            }
            pendingPatrolSession.value = active.session
            pendingPatrol.value = active.patrol
            // Duty-driven patrols resume against their duty — re-arm the pending duty trigger.
            active.patrolDutyOccurrenceId?.let {
                pendingDutyOccurrence.value = PendingDutyOccurrence(it, active.patrol.patrolId)
            }
            // All three screens are pushed in order so Back walks checkpoint → list → officer →
            // main menu.
            navController.navigate(ROUTE_PATROL_OFFICER)
            navController.navigate(ROUTE_PATROL_LIST)
            navController.navigate(ROUTE_PATROL_CHECKPOINT)
        }
    }

    // Asset form seed shared by the asset scan, list and form screens.
    val pendingAssetFormSeed = rememberSaveable(stateSaver = jsonSaver(AssetFormSeed::class.java)) {
        mutableStateOf<AssetFormSeed?>(null)
    }
    // Asset shared between the scan and check-in/out screens.
    val pendingAssetForCheckInOut = rememberSaveable(stateSaver = jsonSaver(AssetMobileDto::class.java)) {
        mutableStateOf<AssetMobileDto?>(null)
    }

    // Both the NavHost and the overlay sit inside these providers, so anchors that screens
    // register are visible to GuideOverlay.
    CompositionLocalProvider(
        LocalGuideAnchors provides guideAnchors,
        LocalGuideController provides guideController,
    ) {
    // Box stacks its children, so GuideOverlay, declared after the NavHost, is drawn above
    // whichever screen is showing.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    NavHost(navController = navController, startDestination = startDestination) {
        composable(ROUTE_LOGIN) { LoginRouteContent(sessionManager, navController)(this, it) }

        composable(ROUTE_MAIN_MENU) { HomeRouteContent(sessionManager, navController)(this, it) }

        composable(ROUTE_PATROL_PENDING_UPLOADS) { PatrolPendingUploadsDestination(navController)(this, it) }
        composable(ROUTE_PATROL_OFFICER) { PatrolOfficerDestination(sessionManager, navController, pendingPatrolSession)(this, it) }
        // The list and checkpoint screens read the same pendingPatrolSession, pendingPatrol and
        // pendingDutyOccurrence values, so setting them here or in the resume effect recomposes
        // both.
        composable(ROUTE_PATROL_LIST) { PatrolListDestination(sessionManager, navController, pendingPatrolSession, pendingPatrol, pendingDutyOccurrence)(this, it) }
        composable(ROUTE_PATROL_CHECKPOINT) { PatrolCheckpointRoute(sessionManager, navController, pendingPatrol, pendingDutyOccurrence, pendingPatrolSession)(this, it) }

        composable(ROUTE_ASSET_MENU) { AssetMenuRoute(navController)(this, it) }
        composable(ROUTE_ASSET_SCAN) { AssetScanRoute(navController, pendingAssetForCheckInOut, pendingAssetFormSeed)(this, it) }
        composable(ROUTE_ASSET_LIST) { AssetListRoute(navController, pendingAssetFormSeed)(this, it) }
        composable(ROUTE_ASSET_FORM) { AssetFormRouteContent(sessionManager, navController, pendingAssetFormSeed)(this, it) }
        composable(ROUTE_ASSET_CHECKINOUT) { AssetCheckInOutRouteContent(sessionManager, navController, pendingAssetForCheckInOut)(this, it) }

        composable(ROUTE_SUPPORT) { SupportRouteContent(sessionManager, navController)(this, it) }
        composable(ROUTE_NOTIFICATIONS) { NotificationsRouteContent(sessionManager, navController)(this, it) }
        composable(ROUTE_ERROR_LOG) { with(ErrorLogDestination(navController)) { invoke(it) } }
        composable(ROUTE_AUDIT_LOG) { with(AuditLogDestination(navController)) { invoke(it) } }

        composable(ROUTE_FORMS_MENU) { with(FormsMenuDestination(sessionManager, navController)) { invoke(it) } }
        composable(ROUTE_INCIDENT_REPORT) { with(IncidentReportDestination(sessionManager, navController)) { invoke(it) } }
        composable(
            route = ROUTE_DUTY_MANAGER_LOG,
            arguments = listOf(navArgument("version") { type = NavType.StringType }),
        ) {
            with(DutyManagerLogDestination(sessionManager, navController)) { invoke(it) }
        }
        composable(ROUTE_COMPANY_FORMS_LIST) { CompanyFormsListRouteContent(sessionManager, navController)(this, it) }
        composable(
            route = ROUTE_COMPANY_FORM_VIEW,
            arguments = listOf(navArgument("formId") { type = NavType.IntType }),
        ) {
            CompanyFormViewRouteContent(sessionManager, navController)(this, it)
        }

        composable(ROUTE_SITE_FORMS_LIST) { SiteFormsListRouteContent(navController)(this, it) }
        composable(
            route = ROUTE_SITE_FORM_VIEW,
            arguments = listOf(navArgument("formId") { type = NavType.IntType }),
        ) {
            SiteFormViewDestination(navController)(this, it)
        }
        composable(
            route = ROUTE_SITE_FORM_RESPONSE_DETAIL,
            arguments = listOf(navArgument("responseId") { type = NavType.IntType }),
        ) {
            SiteFormResponseDetailDestination(navController)(this, it)
        }
    }
    // Guided tour overlay, drawn over every screen.
    GuideOverlay(guideController, guideAnchors)
    }
    }
}
