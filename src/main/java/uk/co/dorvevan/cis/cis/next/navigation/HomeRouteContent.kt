package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.home.HomeScreen

/**
 * Route content for the home destination, called as a composable lambda. The Composer and the
 * change flags always arrive as the last two parameters.
 */
internal class HomeRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController
) : Function4<
    AnimatedContentScope,
    NavBackStackEntry,
    Composer,
    Int,
    Unit> {
    override fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C245@13629L44,246@13714L48,247@13803L44,248@13896L56,249@13994L41,250@14083L47,251@14173L43,252@14259L43,253@14339L263,243@13522L1103:AppNavHost.kt#o2t7dj"
        )
        // Tracing is opt-in. The traceEventEnd at the bottom is guarded by the same check, so
        // start and end stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                -957085390,
                changed,
                -1,
                "uk.co.dorvevan.cis.cis.next.navigation.AppNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavHost.kt:243)"
            )
        }
        val sessionManager = sessionManager

        // Each callback is remembered in its own replace group and recreated when the nav controller instance changes.
        composer.startReplaceGroup(-1279873962)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        // This compares by identity. A new NavHostController instance rebuilds the callback, so
        // the callback never navigates through a controller that has been replaced.
        val formsMenuChanged = composer.changedInstance(navController)
        var formsMenuCached = composer.rememberedValue()
        // Composer.Empty means the slot holds no value yet, as on first composition.
        if (formsMenuChanged || formsMenuCached === Composer.Empty) {
            val created: () -> Unit = { navController.navigate("formsMenu") }
            composer.updateRememberedValue(created)
            formsMenuCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onFormsMenu = formsMenuCached as () -> Unit
        // Each startReplaceGroup must be closed before the next one opens. Otherwise later
        // rememberedValue calls read another group's slot.
        composer.endReplaceGroup()

        // Each destination has its own group, so its cached callback stays in a fixed slot across
        // recompositions. Sibling group keys must stay distinct.
        composer.startReplaceGroup(-1279871238)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val patrolOfficerChanged = composer.changedInstance(navController)
        var patrolOfficerCached = composer.rememberedValue()
        if (patrolOfficerChanged || patrolOfficerCached === Composer.Empty) {
            val created: () -> Unit = { navController.navigate("patrolOfficer") }
            composer.updateRememberedValue(created)
            patrolOfficerCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onPatrolOfficer = patrolOfficerCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279868394)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val assetMenuChanged = composer.changedInstance(navController)
        var assetMenuCached = composer.rememberedValue()
        if (assetMenuChanged || assetMenuCached === Composer.Empty) {
            val created: () -> Unit = { navController.navigate("assetMenu") }
            composer.updateRememberedValue(created)
            assetMenuCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onAssetMenu = assetMenuCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279865406)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val pendingUploadsChanged = composer.changedInstance(navController)
        var pendingUploadsCached = composer.rememberedValue()
        if (pendingUploadsChanged || pendingUploadsCached === Composer.Empty) {
            val created: () -> Unit = { navController.navigate("patrolPendingUploads") }
            composer.updateRememberedValue(created)
            pendingUploadsCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onPendingUploads = pendingUploadsCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279862285)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val supportChanged = composer.changedInstance(navController)
        var supportCached = composer.rememberedValue()
        if (supportChanged || supportCached === Composer.Empty) {
            val created: () -> Unit = { navController.navigate("support") }
            composer.updateRememberedValue(created)
            supportCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onSupport = supportCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279859431)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val notificationsChanged = composer.changedInstance(navController)
        var notificationsCached = composer.rememberedValue()
        if (notificationsChanged || notificationsCached === Composer.Empty) {
            val created: () -> Unit = { navController.navigate("notifications") }
            composer.updateRememberedValue(created)
            notificationsCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onNotifications = notificationsCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279856555)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val errorLogChanged = composer.changedInstance(navController)
        var errorLogCached = composer.rememberedValue()
        if (errorLogChanged || errorLogCached === Composer.Empty) {
            val created: () -> Unit = { navController.navigate("errorLog") }
            // Setting the local before storing gives the same result as the other blocks. The
            // order of these two lines does not matter.
            errorLogCached = created
            composer.updateRememberedValue(created)
        }
        @Suppress("UNCHECKED_CAST")
        val onErrorLog = errorLogCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279853803)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val auditLogChanged = composer.changedInstance(navController)
        var auditLogCached = composer.rememberedValue()
        if (auditLogChanged || auditLogCached === Composer.Empty) {
            val created: () -> Unit = { navController.navigate("auditLog") }
            auditLogCached = created
            composer.updateRememberedValue(created)
        }
        @Suppress("UNCHECKED_CAST")
        val onAuditLog = auditLogCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279851023)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val loginChanged = composer.changedInstance(navController)
        var loginCached = composer.rememberedValue()
        if (loginChanged || loginCached === Composer.Empty) {
            val created: () -> Unit = {
                // Clears the whole back stack so the login screen becomes the only destination.
                navController.navigate("login") {
                    // An inclusive pop up to the graph id removes every entry, including the start
                    // destination. Back from login then has no home entry to return to.
                    popUpTo(navController.graph.id) { inclusive = true }
                    // This avoids stacking a second login entry when login is already on top.
                    launchSingleTop = true
                }
            }
            composer.updateRememberedValue(created)
            loginCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onLogin = loginCached as () -> Unit
        composer.endReplaceGroup()

        // Passing 0 gives HomeScreen no change information, so it compares its arguments itself.
        HomeScreen(
            sessionManager,
            onFormsMenu,
            onPatrolOfficer,
            onAssetMenu,
            onPendingUploads,
            onSupport,
            onNotifications,
            onErrorLog,
            onAuditLog,
            onLogin,
            composer,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
