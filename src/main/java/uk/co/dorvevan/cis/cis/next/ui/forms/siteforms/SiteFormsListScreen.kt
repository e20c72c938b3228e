/*
 * Shows a paged, searchable list of site forms that is driven entirely by SiteFormsListViewModel's
 * uiState. The composable reads the state, asks for the first load, and turns each user action
 * (refresh, typing a search, picking a page, tapping a row) into a view-model call or into
 * onFormClick with the form's id. The body is stacked in a fixed order: header, search field, one
 * content area chosen from the state, then the paginator. The content area takes the spare height
 * through weight(1f), so only the list between the search field and the paginator scrolls.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.components.ErrorState
import uk.co.dorvevan.cis.cis.next.ui.forms.companyforms.FormRowCard
import uk.co.dorvevan.cis.cis.next.ui.forms.companyforms.FormsPaginator
import uk.co.dorvevan.cis.cis.next.ui.guides.content.FormsGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted

/** The site forms of the user's sites, a page at a time, searched by title; a tap opens one. */
@Composable
fun SiteFormsListScreen(
    onBack: () -> Unit,
    onFormClick: (Int) -> Unit,
) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner and uses the
    // factory only when there is none yet, so the loaded page and query survive recomposition and
    // configuration changes.
    val viewModel: SiteFormsListViewModel = viewModel(factory = SiteFormsListViewModel.Factory())
    // Each new uiState value recomposes the screen; through the by delegate, every read of state
    // gets the latest snapshot.
    val state by viewModel.uiState.collectAsState()
    // The first page loads once per view model; coming back from a form keeps the page shown.
    LaunchedEffect(viewModel) { if (state.forms.isEmpty()) viewModel.load() }

    // The gradient runs from navyPrimary at the top to DeepBlue at the bottom, behind every child,
    // including the loading and empty states.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        // Refresh stays disabled while isRefreshing is true, so load(isRefresh = true) cannot be
        // called again until the view model clears that flag.
        AppScreenHeader(
            title = "Site Forms",
            onBack = onBack,
            guide = FormsGuides.SITE_FORMS_LIST,
            actions = {
                IconButton(onClick = { viewModel.load(isRefresh = true) }, enabled = !state.isRefreshing) {
                    // The icon has a content description because it is the button's only label for
                    // accessibility services.
                    Icon(Icons.Outlined.Refresh, contentDescription = "Refresh", tint = textOnNavy)
                }
            },
        )
        // The field shows state.searchQuery and keeps no text of its own, so a keystroke appears
        // only after onSearchQueryChange has put it back into uiState.
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = viewModel::onSearchQueryChange,
            placeholder = { Text("Search forms", color = textOnNavyMuted) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = textOnNavyMuted) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textOnNavy, unfocusedTextColor = textOnNavy, focusedBorderColor = WarmSand,
            ),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).guideAnchor("siteforms.search"),
        )
        // The branches are checked in order and the first match wins, so a spinner or an error
        // only takes over while no forms are shown. For example, isRefreshing with 20 forms falls
        // through to the list, which stays visible; isLoading with no forms shows the spinner; an
        // error with no forms shows ErrorState, whose retry calls a plain load().
        when {
            (state.isLoading || state.isRefreshing) && state.forms.isEmpty() ->
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = WarmSand)
                }
            state.errorMessage != null && state.forms.isEmpty() ->
                Box(Modifier.weight(1f)) { ErrorState(state.errorMessage.orEmpty()) { viewModel.load() } }
            // This is reached only when nothing is loading, there is no error to show and the list
            // is empty, such as a search with no matches.
            state.forms.isEmpty() -> Text(
                "No site forms found.",
                color = textOnNavyMuted,
                modifier = Modifier.padding(20.dp).weight(1f),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows are keyed by form.id, so Compose matches them by form rather than by
                // position when the list changes; a page holding the same id twice would make
                // LazyColumn throw. listOfNotNull drops a null siteName, giving "North Gate · 3
                // responses" or just "3 responses". Only the row at index 0 registers the
                // first-form guide anchor.
                itemsIndexed(state.forms, key = { _, form -> form.id }) { index, form ->
                    FormRowCard(
                        form.title,
                        listOfNotNull(form.siteName, "${form.responseCount} responses").joinToString(" · "),
                        if (index == 0) Modifier.guideAnchor("siteforms.first-form") else Modifier,
                    ) { onFormClick(form.id) }
                }
            }
        }
        // The paginator sits below whichever branch is shown, including the spinner and the empty
        // text, and passes the chosen page to goToPage.
        FormsPaginator(state.page, state.totalPages, "siteforms.paginator", viewModel::goToPage)
    }
}
