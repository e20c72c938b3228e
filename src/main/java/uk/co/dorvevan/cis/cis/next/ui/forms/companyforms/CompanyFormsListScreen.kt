package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uk.co.dorvevan.cis.cis.next.data.forms.CompanyFormsPage
import uk.co.dorvevan.cis.cis.next.data.forms.FormsRepository
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.components.ErrorState
import uk.co.dorvevan.cis.cis.next.ui.guides.content.FormsGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted

private const val COMPANY_FORMS_PAGE_SIZE = 10
private const val SEARCH_DEBOUNCE_MS = 300L

/** The company forms open to the signed-in user, a page at a time, searched by title. */
@Composable
fun CompanyFormsListScreen(
    sessionManager: SessionManager,
    onBack: () -> Unit,
    onFormClick: (Int) -> Unit,
) {
    val repository = remember { FormsRepository() }
    var query by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(0) }
    var reloads by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<CompanyFormsPage?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // A new query, page or retry reloads; typing waits for a pause first.
    LaunchedEffect(query, page, reloads) {
        if (query.isNotBlank()) delay(SEARCH_DEBOUNCE_MS)
        isLoading = true
        errorMessage = null
        try {
            val userId = sessionManager.currentUser.value?.id ?: 0
            result = repository.listCompanyForms(userId, page, COMPANY_FORMS_PAGE_SIZE, query)
        } catch (e: Exception) {
            errorMessage = e.message ?: "Failed to load company forms."
        }
        isLoading = false
    }
    val pageCount = result?.let { (it.totalCount + COMPANY_FORMS_PAGE_SIZE - 1) / COMPANY_FORMS_PAGE_SIZE } ?: 0

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        AppScreenHeader(title = "Company Forms", onBack = onBack, guide = FormsGuides.COMPANY_FORMS_LIST)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; page = 0 },
            placeholder = { Text("Search forms", color = textOnNavyMuted) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = textOnNavyMuted) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textOnNavy, unfocusedTextColor = textOnNavy, focusedBorderColor = WarmSand,
            ),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).guideAnchor("companyforms.search"),
        )
        val forms = result?.forms.orEmpty()
        when {
            isLoading -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = WarmSand)
            }
            errorMessage != null -> Box(Modifier.weight(1f)) { ErrorState(errorMessage.orEmpty()) { reloads++ } }
            forms.isEmpty() -> Text(
                "No company forms found.",
                color = textOnNavyMuted,
                modifier = Modifier.padding(20.dp).weight(1f),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                itemsIndexed(forms, key = { _, form -> form.id }) { index, form ->
                    FormRowCard(
                        form.subject.orEmpty(),
                        "Completed ${form.totalCompleted} times",
                        if (index == 0) Modifier.guideAnchor("companyforms.first-form") else Modifier,
                    ) { onFormClick(form.id) }
                }
            }
        }
        FormsPaginator(page, pageCount, "companyforms.paginator") { page = it }
    }
}

/** One form of a forms list: its title over a muted line. */
@Composable
internal fun FormRowCard(title: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = OnCardPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = OnCardMuted, fontSize = 12.sp)
        }
    }
}

/** Previous and next page around "Page n of m"; nothing while there is a single page. */
@Composable
internal fun FormsPaginator(page: Int, pageCount: Int, anchor: String, onPage: (Int) -> Unit) {
    if (pageCount <= 1) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp).guideAnchor(anchor),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { onPage(page - 1) }, enabled = page > 0) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous page", tint = textOnNavy)
        }
        Text("Page ${page + 1} of $pageCount", color = textOnNavy, fontSize = 14.sp)
        IconButton(onClick = { onPage(page + 1) }, enabled = page < pageCount - 1) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next page", tint = textOnNavy)
        }
    }
}
