/*
 * Renders the first step of the duty manager log, where the user chooses an officer and a site,
 * enters comments and attaches up to four photos with a note for each. Every displayed value comes
 * from the view model's uiState, and every edit goes back through a view model method, so the
 * screen holds no form data itself. Two local flags open and close the officer and site picker
 * sheets. Next moves on through onNext only when viewModel.onStep1Next() returns true, and a
 * blocking dialog asks whether to resume a draft while showResumePrompt is set.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.ui.components.InlineErrorState
import uk.co.dorvevan.cis.cis.next.ui.forms.components.PhotoCaptureSlot
import uk.co.dorvevan.cis.cis.next.ui.forms.components.SearchablePickerSheet
import uk.co.dorvevan.cis.cis.next.ui.guides.content.FormsGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Step 1 — Reporting Info: Officer, Site, Comments, Photos.
 */
@Composable
fun DutyManagerStep1ReportingInfoScreen(
    viewModel: DutyManagerLogViewModel,
    onNext: () -> Unit,
) {
    // collectAsState recomposes the screen on each new uiState emission, so a change made through
    // a view model method appears here only after the view model publishes a new state.
    val uiState by viewModel.uiState.collectAsState()
    // These sheet-visibility flags live only in this composition, not in the view model, and each
    // starts as false.
    var showOfficerSheet by remember { mutableStateOf(false) }
    var showSiteSheet by remember { mutableStateOf(false) }

    // Only V2 gets the suffixed title, and any other version value falls back to the plain title.
    val stepTitle = if (uiState.version == DutyManagerVersion.V2) "Reporting Info (V2)" else "Reporting Info"

    // The arguments are positional, so their order must match the scaffold's parameter order:
    // title, 0, the step count from state, the bottom content, then the guide.
    DutyManagerStepScaffold(
        stepTitle,
        0,
        uiState.stepCount,
        {
            // Continue button
            Button(
                onClick = { if (viewModel.onStep1Next()) onNext() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !uiState.isLoadingLookups && !uiState.isLoadingQuestions,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WarmSand,
                    contentColor = DeepBlue,
                ),
            ) {
                // The label uses the same two loading flags as enabled, so the button reads
                // "Loading…" exactly while it is disabled.
                Text(if (uiState.isLoadingLookups || uiState.isLoadingQuestions) "Loading…" else "Next")
            }
        },
        FormsGuides.DUTY_MANAGER_LOG,
    ) {
        // Fields stack with 16dp gaps, and the error texts at the bottom appear only when their
        // state values are non-null.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {

            // Officer picker
            PickerField(
                label = "Officer",
                value = uiState.draft.officerName,
                placeholder = "Select officer",
                onClick = { showOfficerSheet = true },
                modifier = Modifier.guideAnchor("dutymanager.officer"),
            )

            // Site picker
            PickerField(
                label = "Site",
                value = uiState.draft.siteName,
                placeholder = "Select site",
                onClick = { showSiteSheet = true },
                modifier = Modifier.guideAnchor("dutymanager.site"),
            )

            // Comments
            OutlinedTextField(
                value = uiState.draft.comments,
                onValueChange = viewModel::updateComments,
                label = { Text("# Comments (Important Notes etc.)") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = OnCardPrimary,
                    unfocusedTextColor = OnCardPrimary,
                    focusedBorderColor = WarmSand,
                    unfocusedBorderColor = CardBorder,
                    focusedLabelColor = WarmSand,
                    unfocusedLabelColor = OnCardMuted,
                ),
            )

            // Photo captures
            Text("Photos (optional)", color = OnCardMuted, fontSize = 13.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null placeholder is appended and the list is capped at four, so at most four
                // slots are drawn. With 0 photos this gives [null], one empty slot. With 2 photos
                // it gives [a, b, null]. With 4 photos it gives [a, b, c, d] and no empty slot, so
                // no further capture is offered.
                val photos = (uiState.draft.logPhotos + listOf<String?>(null)).take(4)
                // A slot with a path shows that file and can remove it by path. For the null slot,
                // onRemove does nothing and only onCaptured matters, which adds the new file's
                // absolute path.
                photos.forEach { path ->
                    PhotoCaptureSlot(
                        photo = path?.let { File(it) },
                        onCaptured = { file ->
                            viewModel.addLogPhoto(file.absolutePath)
                        },
                        onRemove = { path?.let { p -> viewModel.removeLogPhoto(p) } },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Per-photo notes
            uiState.draft.logPhotos.forEachIndexed { index, path ->
                val note = uiState.draft.logPhotoNotes[path] ?: ""
                // Notes are looked up by photo path, not by index, so after a removal the "photo
                // N" labels renumber but each note stays with its own photo. A path with no note
                // shows an empty field.
                OutlinedTextField(
                    value = note,
                    onValueChange = { viewModel.setLogPhotoNote(path, it) },
                    label = { Text("Note for photo ${index + 1}") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = OnCardPrimary,
                        unfocusedTextColor = OnCardPrimary,
                        focusedBorderColor = WarmSand,
                        unfocusedBorderColor = CardBorder,
                        focusedLabelColor = WarmSand,
                        unfocusedLabelColor = OnCardMuted,
                    ),
                )
            }

            // Field error
            if (uiState.fieldError != null) {
                // The elvis fallback only satisfies the String type; the surrounding null check
                // already keeps this branch from running without an error.
                Text(
                    text = uiState.fieldError ?: "",
                    color = ErrorRedOnWhite,
                    fontSize = 13.sp,
                )
            }

            // Global error
            if (uiState.errorMessage != null) {
                // Retry here only clears the error through the view model; this screen starts no
                // reload itself.
                InlineErrorState(
                    message = uiState.errorMessage ?: "",
                    onRetry = { viewModel.clearError() },
                )
            }
        }
    }

    // -----------------------------------------------------------------------
    // Officer picker sheet
    // -----------------------------------------------------------------------
    if (showOfficerSheet) {
        // The sheet state is created inside the if block, so it starts fresh each time the sheet
        // opens. skipPartiallyExpanded = false lets the sheet rest half open.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
        // Selecting updates the view model first and then hides the sheet, while dismissing hides
        // it with no change to the draft.
        SearchablePickerSheet(
            title = "Select officer",
            items = uiState.officers,
            sheetState = sheetState,
            onSelect = {
                viewModel.selectOfficer(it)
                showOfficerSheet = false
            },
            onDismiss = { showOfficerSheet = false },
        )
    }

    // -----------------------------------------------------------------------
    // Site picker sheet
    // -----------------------------------------------------------------------
    if (showSiteSheet) {
        // Mirrors the officer sheet, but reads uiState.sites and writes through selectSite.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
        SearchablePickerSheet(
            title = "Select site",
            items = uiState.sites,
            sheetState = sheetState,
            onSelect = {
                viewModel.selectSite(it)
                showSiteSheet = false
            },
            onDismiss = { showSiteSheet = false },
        )
    }

    // Resume prompt
    if (uiState.showResumePrompt) {
        // onDismissRequest is empty, so tapping outside or pressing back leaves the dialog open.
        // It goes away only when one of the two buttons causes the view model to clear
        // showResumePrompt.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Resume draft?") },
            text = {
                Text(
                    "You have an unfinished Duty Manager Log for " +
                        "${uiState.draft.siteName.ifBlank { "a previous site" }}. " +
                        "Resume it or start a new one?"
                )
            },
            confirmButton = {
                Button(onClick = { viewModel.onResumeDraft() }) {
                    // Resume delegates entirely to onResumeDraft, and the screen changes no local
                    // state here.
                    Text("Resume")
                }
            },
            dismissButton = {
                Button(onClick = { viewModel.onDiscardDraft() }) {
                    // Start new calls onDiscardDraft and likewise leaves the local picker flags
                    // untouched.
                    Text("Start new")
                }
            },
        )
    }
}

// ---------------------------------------------------------------------------
// Picker field helper
// ---------------------------------------------------------------------------

@Composable
private fun PickerField(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier, such as a guide anchor, goes on the outer column, so it covers both
    // the label and the tappable box.
    Column(modifier = modifier) {
        // The label sits outside the clickable box, so tapping the label does not open the picker.
        Text(label, color = OnCardMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
        // clickable comes before padding in the chain, so the inner padding is part of the touch
        // target. Background and border come first so that they draw the rounded box behind the
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // A blank or whitespace-only value shows the placeholder in the muted colour. For
            // example, an empty officerName shows "Select officer" until an officer is picked.
            Text(
                text = value.ifBlank { placeholder },
                color = if (value.isBlank()) OnCardMuted else OnCardPrimary,
                fontSize = 16.sp,
            )
        }
    }
}
