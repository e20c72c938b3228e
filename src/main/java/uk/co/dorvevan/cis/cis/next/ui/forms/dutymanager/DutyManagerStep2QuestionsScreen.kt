/*
 * Renders the duty manager log's question step one question at a time, driven by the `uiState` of
 * `DutyManagerLogViewModel`. The screen passes the current question and its draft answer to
 * `QuestionContent`, and sends every edit (yes/no, date, comments, photos, photo notes) back to
 * view-model methods. Back and Next/Skip first ask the view model to move between questions, then
 * call `onBack` or `onNext` only if the view model's step value changed. A date picker dialog,
 * opened through a local flag, writes the chosen date back through `setDateAnswer`.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerQuestionCommon
import uk.co.dorvevan.cis.cis.next.data.model.QuestionAnswerDraft
import uk.co.dorvevan.cis.cis.next.ui.forms.components.PhotoCaptureSlot
import uk.co.dorvevan.cis.cis.next.ui.guides.content.FormsGuides
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSandOnWhite

/**
 * Stateless apart from two local UI flags; all answer data lives in the view model, and this
 * composable only reads it and forwards user actions.
 */
@Composable
fun DutyManagerStep2QuestionsScreen(
    viewModel: DutyManagerLogViewModel,
    onNext: () -> Unit,
    onBack: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    // Renders nothing while there is no current question; collecting the state flow brings a
    // recomposition once one exists.
    val question = uiState.currentQuestion ?: return
    // Read straight from the view model on each recomposition; it also seeds the date picker's
    // initial selection.
    val currentAnswer = viewModel.currentAnswer()
    // Kept with `remember`, not `rememberSaveable`, so an open dialog is closed again after the
    // activity is recreated.
    var showDatePicker by remember { mutableStateOf(false) }
    // Direction of the last button press, passed to `AnimatedStepContent` so the question
    // transition can animate forward or back; it starts as forward.
    var goingForward by remember { mutableStateOf(true) }

    DutyManagerStepScaffold(
        title = "Questions",
        stepIndex = 1,
        stepCount = uiState.stepCount,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The step is captured before the call and compared with `viewModel.uiState.value`
                // afterwards, because the delegated `uiState` in this composition is not updated
                // until the next recomposition. An unchanged step means the view model only moved
                // to the previous question; a changed step means the screen should leave through
                // `onBack`.
                OutlinedButton(
                    onClick = {
                        goingForward = false
                        val previousStep = uiState.step
                        viewModel.onQuestionPrevious()
                        if (viewModel.uiState.value.step != previousStep) {
                            // Called only when the view model itself changed the step, so this
                            // screen never decides on its own to leave the step.
                            onBack()
                        }
                    },
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text("Back")
                }
                // A false result from `onQuestionNext` ends the click with no navigation.
                // Otherwise the same before-and-after step comparison as Back decides whether
                // `onNext` runs.
                Button(
                    onClick = {
                        goingForward = true
                        val previousStep = uiState.step
                        if (!viewModel.onQuestionNext()) return@Button
                        if (viewModel.uiState.value.step != previousStep) {
                            onNext()
                        }
                    },
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = WarmSand,
                            contentColor = DeepBlue,
                        ),
                ) {
                    // Only the label changes with `isAnswerStepComplete`; both labels share one
                    // click handler, so whether a skip is allowed is up to `onQuestionNext`.
                    Text(
                        text =
                            if (uiState.isAnswerStepComplete) {
                                "Next"
                            } else {
                                "Skip"
                            },
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
        guide = FormsGuides.DUTY_MANAGER_LOG,
        content = {
            AnimatedStepContent(stepKey = uiState.currentQuestionIndex, goingForward = goingForward) {
                // Keyed on `currentQuestionIndex`, so each question change animates.
                // `questionNumber` is 1-based: index 0 shows "Question 1 of N". Captured files
                // reach the view model as absolute path strings, and removal and notes are keyed
                // by those same strings.
                QuestionContent(
                    question = question,
                    answer = currentAnswer,
                    questionNumber = uiState.currentQuestionIndex + 1,
                    questionCount = uiState.questions.size,
                    showRequiredHint = uiState.attemptedQuestionAnswers,
                    fieldError = uiState.fieldError,
                    onYesNo = viewModel::setYesNo,
                    onDate = { showDatePicker = true },
                    onComments = viewModel::setQuestionComments,
                    onPhotoCaptured = { viewModel.addQuestionPhoto(it.absolutePath) },
                    onPhotoCleared = viewModel::removeQuestionPhoto,
                    onPhotoNote = viewModel::setQuestionPhotoNote,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
            }
        },
    )

    // The picker state is remembered inside this condition, so it is discarded when the dialog
    // closes. Each opening therefore starts again from the current answer's date.
    if (showDatePicker) {
        val pickerState =
            rememberDatePickerState(
                initialSelectedDateMillis = currentAnswer.dateAnswerMillis,
            )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                Button(
                    onClick = {
                        pickerState.selectedDateMillis?.let(viewModel::setDateAnswer)
                        showDatePicker = false
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                Button(onClick = { showDatePicker = false }) { Text("Cancel") }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * Each section appears only when its question flag is set. The flags are checked independently, so
 * a question can combine any of yes/no, date, comments and photos.
 */
@Composable
private fun QuestionContent(
    question: DutyManagerQuestionCommon,
    answer: QuestionAnswerDraft,
    questionNumber: Int,
    questionCount: Int,
    showRequiredHint: Boolean,
    fieldError: String?,
    onYesNo: (Boolean) -> Unit,
    onDate: () -> Unit,
    onComments: (String) -> Unit,
    onPhotoCaptured: (File) -> Unit,
    onPhotoCleared: (String) -> Unit,
    onPhotoNote: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A category header is shown only when the question has one, in upper case.
        question.category?.let { category ->
            Text(
                text = category.uppercase(),
                color = WarmSandOnWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = "Question $questionNumber of $questionCount",
            color = OnCardMuted,
            fontSize = 13.sp,
        )
        Text(
            text = question.text,
            color = OnCardPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The required-field hint stays hidden until `attemptedQuestionAnswers` is set, and also
        // when the message is null or blank.
        if (showRequiredHint && !question.requiredFieldMessage.isNullOrBlank()) {
            Text(
                text = question.requiredFieldMessage,
                color = OnCardMuted,
                fontSize = 13.sp,
            )
        }

        // `yesNoAnswer` is nullable; comparing with true and with false leaves both buttons
        // unselected while it is null.
        if (question.askYesNo) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Tapping the already selected option calls `onYesNo` with the same value again;
                // no button clears the answer back to null.
                YesNoButton(
                    label = "Yes",
                    selected = answer.yesNoAnswer == true,
                    modifier = Modifier.weight(1f),
                    onClick = { onYesNo(true) },
                )
                YesNoButton(
                    label = "No",
                    selected = answer.yesNoAnswer == false,
                    modifier = Modifier.weight(1f),
                    onClick = { onYesNo(false) },
                )
            }
        }

        if (question.askDateInput) {
            // A null or blank label falls back to "Date", because `ifBlank` turns "" or "  " into
            // null before the elvis. With no stored date the button reads "Date: Select date". A
            // stored date is formatted as day, short month and year in the device's default
            // locale.
            val label = question.dateInputLabel?.ifBlank { null } ?: "Date"
            val dateText =
                answer.dateAnswerMillis
                    ?.let { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(it) }
                    ?: "Select date"
            OutlinedButton(
                onClick = onDate,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text("$label: $dateText") }
        }

        if (question.askComments) {
            OutlinedTextField(
                value = answer.comments,
                onValueChange = onComments,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Comments") },
                minLines = 3,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = OnCardPrimary,
                        unfocusedTextColor = OnCardPrimary,
                        focusedBorderColor = WarmSand,
                        unfocusedBorderColor = CardBorder,
                        focusedLabelColor = WarmSand,
                        unfocusedLabelColor = OnCardMuted,
                    ),
            )
        }

        if (question.askPhoto) {
            Text("Photos", color = OnCardMuted, fontSize = 13.sp)
            // Building the slots: two photos give `[p1, p2, null]`, which is three slots with one
            // empty capture slot. Four or more photos give `take(4)` of the first four paths, so
            // the empty slot disappears and no further capture is offered, and photos past the
            // fourth get no slot. Removal is ignored on the empty slot.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Existing photos plus one empty slot, at most four slots in total
                (answer.photoFiles + listOf<String?>(null)).take(4).forEach { path ->
                    PhotoCaptureSlot(
                        photo = path?.let { File(it) },
                        onCaptured = onPhotoCaptured,
                        onRemove = { if (path != null) onPhotoCleared(path) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // One note field per entry in `photoFiles`, numbered from 1. This includes any photos
            // past the fourth that have no slot above. A path with no entry in `photoNotes` shows
            // an empty field.
            answer.photoFiles.forEachIndexed { index, path ->
                OutlinedTextField(
                    value = answer.photoNotes[path].orEmpty(),
                    onValueChange = { onPhotoNote(path, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Photo ${index + 1} note") },
                    singleLine = true,
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedTextColor = OnCardPrimary,
                            unfocusedTextColor = OnCardPrimary,
                            focusedBorderColor = WarmSand,
                            unfocusedBorderColor = CardBorder,
                            focusedLabelColor = WarmSand,
                            unfocusedLabelColor = OnCardMuted,
                        ),
                )
            }
        }

        // The view model's field error, when present, is shown last, below all input sections.
        fieldError?.let { message ->
            Text(
                text = message,
                color = ErrorRedOnWhite,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * A selected option uses a filled button and an unselected one an outlined button. Both share the
 * same height, shape and click action, so switching selection keeps the layout in place.
 */
@Composable
private fun YesNoButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = WarmSand,
                    contentColor = DeepBlue,
                ),
        ) {
            Text(text = label, fontWeight = FontWeight.Bold)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(52.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(label)
        }
    }
}
