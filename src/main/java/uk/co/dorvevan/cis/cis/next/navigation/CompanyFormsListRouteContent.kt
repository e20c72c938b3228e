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
import uk.co.dorvevan.cis.cis.next.ui.forms.companyforms.CompanyFormsListScreen

/**
 * Route content for the company forms list. Both callbacks are cached for each controller instance
 * and rebuilt when the instance changes.
 */
internal class CompanyFormsListRouteContent(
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
        sourceInformation(composer, "C457@24919L32,458@24990L63,455@24805L271:AppNavHost.kt#o2t7dj")
        if (isTraceInProgress()) {
            traceEventStart(
                221526318,
                changed,
                -1,
                "uk.co.dorvevan.cis.cis.next.navigation.AppNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavHost.kt:455)"
            )
        }
        val sessionManager = sessionManager

        composer.startReplaceGroup(-1279512694)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val backChanged = composer.changedInstance(navController)
        var backCached = composer.rememberedValue()
        if (backChanged || backCached === Composer.Empty) {
            // popBackStack returns false and does nothing when no entry is left to pop.
            val created: () -> Unit = { navController.popBackStack() }
            composer.updateRememberedValue(created)
            backCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = backCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279510391)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val formClickChanged = composer.changedInstance(navController)
        var formClickCached = composer.rememberedValue()
        if (formClickChanged || formClickCached === Composer.Empty) {
            // The id goes straight into the path, so 12 becomes "companyFormView/12". The view
            // route reads it back as the formId argument.
            val created: (Int) -> Unit = { formId -> navController.navigate("companyFormView/$formId") }
            composer.updateRememberedValue(created)
            formClickCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onFormClick = formClickCached as (Int) -> Unit
        composer.endReplaceGroup()

        // Zero change flags make the screen compare its own arguments.
        CompanyFormsListScreen(sessionManager, onBack, onFormClick, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
