/*
 * Shows one site form response on a gradient screen: a header, then a spinner, an error text or a
 * scrolling card, chosen by the status in the given UI state. The card starts with a summary of
 * the response, then lists its answers sorted by section order and then by question id, adding a
 * bold heading wherever the section name changes. Each answer shows only the fields that hold a
 * value. Photo and signature answers download their image bytes through a repository and decode
 * them, showing a spinner until the image is ready and a text if the download or decode fails.
 * Apart from those per-image results, the screen keeps no state of its own.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.compareBy
import uk.co.dorvevan.cis.cis.next.data.forms.FormsRepository
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormAnswerDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormResponseFullDetailDto
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

@Composable
internal fun SiteFormResponseDetailScreen(
    state: SiteFormResponseDetailUiState,
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue)))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The title falls back to "Response" while the response is null, as it is during
            // loading or after an error.
            AppScreenHeader(
                title = state.response?.siteFormTitle ?: "Response",
                onBack = onBack,
            )

            when (state.status) {
                SiteFormResponseDetailStatus.LOADING -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = WarmSand)
                    }
                }
                SiteFormResponseDetailStatus.ERROR -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = state.errorMessage ?: "Failed to load response.",
                            color = errorRed,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(24.dp),
                        )
                    }
                }
                SiteFormResponseDetailStatus.LOADED -> {
                    // If the status is LOADED but the response is null, return@Column ends the
                    // outer column after the header, so only the header shows over the gradient.
                    val response = state.response ?: return@Column
                    // weight(1f) is available because this runs inside the outer Column's scope;
                    // it gives the card the height left below the header, and the inner column
                    // scrolls within that height.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = CardWhite),
                        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            ResponseSummary(response)
                            HorizontalDivider(color = CardBorder)
                            // A null section sort order maps to Int.MAX_VALUE, so those answers
                            // come after all ordered ones, and questionId breaks ties. For
                            // example, sort orders (2, null, 1) render as 1, 2, null.
                            val answers = response.answers.sortedWith(
                                compareBy(
                                    { it.sectionSortOrder ?: Int.MAX_VALUE },
                                    { it.questionId },
                                )
                            )
                            answers.forEachIndexed { index, answer ->
                                val section = answer.section
                                // Headings compare section names between neighbours in the sorted
                                // list, not sort orders. At index 0, getOrNull returns null, and
                                // the index check covers that case anyway.
                                val prevSection = answers.getOrNull(index - 1)?.section
                                // Section heading only where the section changes from the previous answer
                                if (index == 0 || prevSection != answer.section) {
                                    // A null or blank section still counts as a change but gets no
                                    // heading text, so the next named section after it still gets
                                    // its own heading.
                                    if (!section.isNullOrBlank()) {
                                        Text(
                                            text = section,
                                            color = OnCardPrimary,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                                // Numbering is 1-based over the sorted list, so the number shows
                                // display position, not the question id.
                                AnswerDetailCard(index = index + 1, answer = answer, responseId = response.id)
                                HorizontalDivider(color = CardBorder.copy(alpha = 0.4f))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ResponseSummary(response: SiteFormResponseFullDetailDto) {
    // Only the reference line is always shown. Submitted-by and completed appear whenever they are
    // non-null, even if blank, while officers, employee and notes are also skipped when blank.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "Reference: SF-${response.id}",
            color = OnCardPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        response.submittedByName?.let {
            Text(text = "Submitted by: $it", color = OnCardMuted, fontSize = 13.sp)
        }
        response.completedOn?.let {
            Text(text = "Completed: $it", color = OnCardMuted, fontSize = 13.sp)
        }
        response.officerNames?.takeIf { it.isNotBlank() }?.let {
            Text(text = "Officer(s): $it", color = OnCardMuted, fontSize = 13.sp)
        }
        response.employeeName?.takeIf { it.isNotBlank() }?.let {
            Text(text = "Employee: $it", color = OnCardMuted, fontSize = 13.sp)
        }
        response.notes?.takeIf { it.isNotBlank() }?.let {
            Text(text = "Notes: $it", color = OnCardMuted, fontSize = 13.sp)
        }
    }
}

/**
 * Shows every answer field that holds a value, in a fixed order, so an answer that carries several
 * kinds of value lists all of them below the numbered question.
 */
@Composable
private fun AnswerDetailCard(index: Int, answer: SiteFormAnswerDetailDto, responseId: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "$index. ${answer.questionText}",
            color = OnCardPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // Both true and false are shown; only null is left out.
        answer.yesNo?.let { ans ->
            Text(text = if (ans) "Yes" else "No", color = OnCardPrimary, fontSize = 14.sp)
        }
        answer.comment?.takeIf { it.isNotBlank() }?.let { comment ->
            Text(text = comment, color = OnCardPrimary, fontSize = 14.sp)
        }
        answer.multipleChoiceOptions?.takeIf { it.isNotBlank() }?.let { moc ->
            val display = moc.split(",").joinToString(", ") { s -> s.trim() }
            Text(text = display, color = OnCardPrimary, fontSize = 14.sp)
        }
        answer.rankValue?.let { rank ->
            Text(text = "Rank: $rank", color = OnCardPrimary, fontSize = 14.sp)
        }
        // The date string is shown as received, with no parsing or formatting.
        answer.dateField?.let { date ->
            Text(text = date, color = OnCardPrimary, fontSize = 14.sp)
        }

        // Only the presence of the URL is checked. The image is fetched by response id, answer id
        // and the kind string, not by the URL itself.
        if (answer.photoUrl != null) {
            AnswerMediaImage(responseId = responseId, answerId = answer.answerId, kind = "photo")
        }
        if (answer.signatureUrl != null) {
            AnswerMediaImage(responseId = responseId, answerId = answer.answerId, kind = "signature")
        }

        answer.documentFileName?.takeIf { it.isNotBlank() }?.let { fileName ->
            Text(
                text = "Attached document: $fileName (open on the question in the builder/web app)",
                color = OnCardMuted,
                fontSize = 13.sp,
            )
        }

        // Comment and options count only when non-blank, which matches the checks that decide
        // whether they are shown above. A yes/no of false counts as answered.
        val hasAnyAnswer = answer.yesNo != null ||
            !answer.comment.isNullOrBlank() ||
            !answer.multipleChoiceOptions.isNullOrBlank() ||
            answer.rankValue != null ||
            answer.dateField != null ||
            answer.photoUrl != null ||
            answer.signatureUrl != null

        if (!hasAnyAnswer) {
            Text(text = "Not answered", color = OnCardMuted, fontSize = 13.sp)
        }
    }
}

/**
 * Each image creates its own FormsRepository, kept across recompositions by remember. Bitmap and
 * failed are keyed on the three ids, so changing any of them resets the image to loading, and the
 * keyed LaunchedEffect starts a new download.
 */
@Composable
private fun AnswerMediaImage(responseId: Int, answerId: Int, kind: String) {
    val repo = remember { FormsRepository() }
    var bitmap by remember(responseId, answerId, kind) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(responseId, answerId, kind) { mutableStateOf(false) }

    LaunchedEffect(responseId, answerId, kind) {
        // runCatching catches download errors. mapCatching turns a null decode result (bytes that
        // are not a decodable image) into a failure through !!, so either kind of error sets
        // failed.
        runCatching { repo.downloadSiteFormAnswerMedia(responseId, answerId, kind) }
            .mapCatching { data -> BitmapFactory.decodeByteArray(data, 0, data.size)!! }
            .onSuccess { bitmap = it }
            .onFailure { failed = true }
    }

    when {
        // The !! is needed because a delegated property can't be smart-cast after the null check.
        bitmap != null -> {
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(160.dp),
            )
        }
        // The kind string goes into the message, for example "Failed to load signature."
        failed -> Text(text = "Failed to load $kind.", color = OnCardMuted, fontSize = 13.sp)
        else -> Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
            // The spinner sits in the same 160 dp box the image will fill, so the space is held
            // before the bitmap arrives.
            CircularProgressIndicator(color = WarmSand)
        }
    }
}
