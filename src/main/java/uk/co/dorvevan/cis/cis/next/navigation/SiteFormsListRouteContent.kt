package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.ui.forms.siteforms.SiteFormsListScreen

/**
 * This route needs only the controller. Unlike the company list, SiteFormsListScreen receives no
 * session manager.
 */
internal class SiteFormsListRouteContent(private val navController: NavHostController) : Function4<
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
        sourceInformation(composer, "C474@25801L32,475@25872L60,473@25747L208:AppNavHost.kt#o2t7dj")
        if (isTraceInProgress()) {
            traceEventStart(
                979713349,
                changed,
                -1,
                "uk.co.dorvevan.cis.cis.next.navigation.AppNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavHost.kt:473)"
            )
        }

        composer.startReplaceGroup(-1279484470)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        // The callback is rebuilt only when a different controller instance arrives. Otherwise the
        // same lambda is reused across recompositions.
        val backChanged = composer.changedInstance(navController)
        var backCached = composer.rememberedValue()
        if (backChanged || backCached === Composer.Empty) {
            // This removes only the top entry. It returns false and does nothing when the stack
            // cannot be popped.
            val created: () -> Unit = { navController.popBackStack() }
            composer.updateRememberedValue(created)
            backCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = backCached as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1279482170)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val formClickChanged = composer.changedInstance(navController)
        var formClickCached = composer.rememberedValue()
        if (formClickChanged || formClickCached === Composer.Empty) {
            // An id of 7 navigates to "siteFormView/7". The list stays beneath it, so going back
            // from the view returns here.
            val created: (Int) -> Unit = { formId -> navController.navigate("siteFormView/$formId") }
            composer.updateRememberedValue(created)
            formClickCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onFormClick = formClickCached as (Int) -> Unit
        composer.endReplaceGroup()

        SiteFormsListScreen(onBack, onFormClick, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
