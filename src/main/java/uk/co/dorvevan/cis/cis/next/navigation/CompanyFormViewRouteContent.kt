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
import uk.co.dorvevan.cis.cis.next.ui.forms.companyforms.CompanyFormViewRoute

internal class CompanyFormViewRouteContent(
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
        sourceInformation(composer, "C469@25558L75,466@25405L251:AppNavHost.kt#o2t7dj")
        if (isTraceInProgress()) {
            traceEventStart(
                67753263,
                changed,
                -1,
                "uk.co.dorvevan.cis.cis.next.navigation.AppNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavHost.kt:465)"
            )
        }
        // A missing argument bundle gives 0, and Bundle.getInt also returns 0 for an absent key.
        // So 0 stands for "no form id" and is passed on as is.
        val formId = backStackEntry.arguments?.getInt("formId") ?: 0
        val sessionManager = sessionManager

        composer.startReplaceGroup(-1279492203)
        sourceInformation(composer, "CC(remember):AppNavHost.kt#9igjgp")
        val backChanged = composer.changedInstance(navController)
        var backCached = composer.rememberedValue()
        if (backChanged || backCached === Composer.Empty) {
            // This pops back to the list and keeps it on the stack, because inclusive is false. If
            // companyFormsList is not on the stack, nothing is popped and false is returned.
            val created: () -> Unit = { navController.popBackStack("companyFormsList", false) }
            composer.updateRememberedValue(created)
            backCached = created
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = backCached as () -> Unit
        composer.endReplaceGroup()

        CompanyFormViewRoute(formId, sessionManager, onBack, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
