/*
 * Draws the body of a company form card with Jetpack Compose from a CompanyFormUiState snapshot
 * and the current question. Every user action goes either to the view model or to caller-owned
 * MutableState flags that open the pickers and the date picker. CompanyFormContent lays the card
 * out from top to bottom and hands the repeated pieces to PickerField, YesNoChip and RankChip.
 * Those three are stateless: CompanyFormContent passes in their shown value, selection and click
 * handler. No form data is kept here, only scroll positions, so a tap changes what is drawn only
 * after the view model publishes a new state and the content recomposes.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.dorvevan.cis.cis.next.data.model.CovidQuestionWithAnswerDto
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.PrimarySelectedBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.PrimarySelectedFill
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Card content for one company form: a scrollable section with the optional header pickers, the
 * current question's enabled inputs (Yes/No, date, multiple choice, rank, comment, video notice),
 * field and general errors and the list of completed answers, followed by the Previous/Next bar.
 * The picker and date-picker visibility states are owned by the caller and only switched on here.
 */
@Composable
internal fun ColumnScope.CompanyFormContent(
    state: CompanyFormUiState,
    currentQuestion: CovidQuestionWithAnswerDto?,
    showBranchSheet: MutableState<Boolean>,
    showSiteSheet: MutableState<Boolean>,
    showOfficerSheet: MutableState<Boolean>,
    showEmployeeSheet: MutableState<Boolean>,
    viewModel: CompanyFormViewModel,
    showDatePicker: MutableState<Boolean>,
) {
    // The outer column fills the card so the section below can take the leftover height with
    // weight(1f), which keeps the Previous/Next bar fixed at the bottom instead of scrolling away
    // with the questions.
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The weighted column gets a bounded height, which verticalScroll needs. The padding comes
        // after the scroll modifier, so it belongs to the scrolled content and scrolls with it
        // rather than insetting the viewport.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Header pickers appear only while state.showHeaderFields is set. Each picker only
            // sets its caller-owned sheet flag to true, and nothing in this file sets any of these
            // flags back to false.
            if (state.showHeaderFields) {
                Column(
                    modifier = Modifier.guideAnchor("companyform.header"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        "Who is completing this form?",
                        color = OnCardPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    PickerField(
                        label = "Branch",
                        value = state.branchName,
                        placeholder = "Select branch",
                        onClick = { showBranchSheet.value = true },
                    )
                    PickerField(
                        label = "Site",
                        value = state.siteName,
                        placeholder = "Select site",
                        onClick = { showSiteSheet.value = true },
                    )
                    // In multi-officer mode the field shows state.officerNames joined with ", ",
                    // so ["A", "B"] reads "A, B". An empty list joins to "", which PickerField
                    // treats as blank and replaces with the placeholder. Both branches raise the
                    // same officer sheet flag.
                    if (state.multipleOfficer) {
                        PickerField(
                            label = "Officer(s)",
                            value = state.officerNames.joinToString(", "),
                            placeholder = "Select officer(s)",
                            onClick = { showOfficerSheet.value = true },
                        )
                    } else {
                        PickerField(
                            label = "Officer",
                            value = state.officerName,
                            placeholder = "Select officer",
                            onClick = { showOfficerSheet.value = true },
                        )
                    }
                    PickerField(
                        label = "Employee completing the form",
                        value = state.employeeName,
                        placeholder = "Select employee",
                        onClick = { showEmployeeSheet.value = true },
                    )
                    // The intro note is only drawn when it has visible text, so an empty or
                    // whitespace-only note leaves no gap before the divider.
                    if (state.introNote.isNotBlank()) {
                        Text(
                            state.introNote,
                            color = OnCardMuted,
                            fontSize = 13.sp,
                        )
                    }
                    HorizontalDivider(color = CardBorder)
                }
            }

            // With no current question, only the errors, the completed answers and the action bar
            // remain. Each enabled flag adds its own input independently, so one question can show
            // several inputs at once, for example Yes/No plus a comment.
            if (currentQuestion != null) {
                Column(
                    modifier = Modifier.guideAnchor("companyform.question"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // A null or blank section leaves out the heading entirely instead of drawing
                    // an empty bold line.
                    if (!currentQuestion.section.isNullOrBlank()) {
                        Text(
                            currentQuestion.section,
                            color = OnCardPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        currentQuestion.questionText,
                        color = OnCardPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The selection comes from state.answer.yesNo, a nullable Boolean. Comparing
                    // with == true and == false means null highlights neither chip until the user
                    // picks one.
                    if (currentQuestion.yesNoEnabled) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            YesNoChip("Yes", selected = state.answer.yesNo == true) { viewModel.setYesNo(true) }
                            YesNoChip("No", selected = state.answer.yesNo == false) { viewModel.setYesNo(false) }
                        }
                    }
                    // The button opens the caller's date picker and shows the stored
                    // epoch-millisecond answer, or "Select date" while dateAnswerMillis is null.
                    if (currentQuestion.dateEnabled) {
                        OutlinedButton(
                            onClick = { showDatePicker.value = true },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(
                                state.answer.dateAnswerMillis?.let {
                                    // The pattern gives a two-digit day, an abbreviated month name
                                    // and a four-digit year. Month names follow the device locale,
                                    // and SimpleDateFormat converts the millis using the default
                                    // time zone. A new formatter is built each time this
                                    // recomposes.
                                    SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(it))
                                } ?: "Select date",
                            )
                        }
                    }
                    // Options come from one comma-separated string. Each piece is trimmed and
                    // empty pieces are dropped, so " A, B,,C " becomes A, B and C. An option is
                    // checked when its trimmed text is in state.answer.multiChoiceOptions, so that
                    // set has to hold the same trimmed text passed to toggleMultiChoice. A label
                    // repeated in the string is drawn twice, and both rows toggle the same value.
                    if (currentQuestion.multipleChoiceEnabled && !currentQuestion.multipleChoiceOptions.isNullOrBlank()) {
                        Column {
                            Text("Options", color = OnCardMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
                            currentQuestion.multipleChoiceOptions.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { option ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { viewModel.toggleMultiChoice(option) }
                                        .padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The row click and the checkbox both call toggleMultiChoice.
                                    // The Boolean passed to onCheckedChange is ignored, so the
                                    // checked state shown always comes back from the view model's
                                    // state.
                                    Checkbox(
                                        checked = state.answer.multiChoiceOptions.contains(option),
                                        onCheckedChange = { viewModel.toggleMultiChoice(option) },
                                        colors = CheckboxDefaults.colors(
                                            checkedColor = WarmSand,
                                        ),
                                    )
                                    Text(
                                        option,
                                        color = OnCardPrimary,
                                        fontSize = 15.sp,
                                        modifier = Modifier.padding(start = 4.dp),
                                    )
                                }
                            }
                        }
                    }
                    // Rank offers the fixed values 1 to 10 in a row that scrolls sideways on
                    // narrow screens. A stored rankValue outside that range, or null, highlights
                    // no chip.
                    if (currentQuestion.rankEnabled) {
                        Column {
                            Text("Rank", color = OnCardMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                for (rank in 1..10) {
                                    RankChip(
                                        rank = rank,
                                        selected = state.answer.rankValue == rank,
                                        onClick = { viewModel.setRank(rank) },
                                    )
                                }
                            }
                        }
                    }
                    // The field is controlled: each edit goes to setComments, and the text on
                    // screen is whatever state.answer.comments holds after the next recomposition.
                    if (currentQuestion.commentEnabled) {
                        OutlinedTextField(
                            value = state.answer.comments,
                            onValueChange = viewModel::setComments,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Comments") },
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
                    }
                    // Questions with video get only this notice. No capture control is drawn,
                    // though any other enabled inputs above still show.
                    if (currentQuestion.videoEnabled) {
                        Text(
                            "This question includes a video, which isn't supported on mobile yet — please complete it on the web app.",
                            color = OnCardMuted,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // The field error and the general error message are independent nullable strings. Both
            // can show at once, with the field error first.
            if (state.fieldError != null) {
                Text(state.fieldError, color = ErrorRedOnWhite, fontSize = 13.sp)
            }
            if (state.errorMessage != null) {
                Text(state.errorMessage, color = ErrorRedOnWhite, fontSize = 13.sp)
            }

            // Completed answers are numbered from 1 by their position in the list. For each
            // answer, only the parts that are non-null, or non-blank for strings, get a line.
            if (state.completedAnswers.isNotEmpty()) {
                HorizontalDivider(color = CardBorder)
                Text(
                    "Answers",
                    modifier = Modifier.guideAnchor("companyform.answers"),
                    color = OnCardPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                state.completedAnswers.forEachIndexed { index, answer ->
                    Column(modifier = Modifier.padding(bottom = 8.dp)) {
                        if (!answer.section.isNullOrBlank()) {
                            Text(answer.section, color = OnCardPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // A null question text still prints the number, so the first entry would
                        // read "(1) " with nothing after it.
                        Text(
                            "(${index + 1}) ${answer.question ?: ""}",
                            color = OnCardPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The stored Boolean is shown as Yes or No. A null yesNo leaves out the
                        // "Answer:" line rather than printing a default.
                        if (answer.yesNo != null) {
                            Text(
                                "Answer: ${if (answer.yesNo) "Yes" else "No"}",
                                color = OnCardMuted,
                                fontSize = 12.sp,
                            )
                        }
                        if (!answer.dateFieldText.isNullOrBlank()) {
                            Text("Date: ${answer.dateFieldText}", color = OnCardMuted, fontSize = 12.sp)
                        }
                        // The stored options string is shown as it stands, without the split and
                        // trim used for the live checkboxes.
                        if (!answer.multipleChoiceOptions.isNullOrBlank()) {
                            Text("Options: ${answer.multipleChoiceOptions}", color = OnCardMuted, fontSize = 12.sp)
                        }
                        if (answer.rankValue != null) {
                            Text("Rank: ${answer.rankValue}", color = OnCardMuted, fontSize = 12.sp)
                        }
                        if (!answer.comments.isNullOrBlank()) {
                            Text("Comments: ${answer.comments}", color = OnCardMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        // Previous/Next action bar below the scrollable section.
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Previous is disabled while a save or a backward navigation is running, so onPrevious
            // cannot be fired again mid-request. It also stays disabled while completedAnswers is
            // empty.
            OutlinedButton(
                onClick = viewModel::onPrevious,
                modifier = Modifier.weight(1f).height(52.dp).guideAnchor("companyform.previous"),
                enabled = !state.isSaving && !state.isNavigatingBack && state.completedAnswers.isNotEmpty(),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Previous")
            }
            // Next shares the saving and navigating-back guard but not the answers check, so it
            // stays enabled even when nothing has been entered for the current question.
            Button(
                onClick = viewModel::onNext,
                modifier = Modifier.weight(1f).height(52.dp).guideAnchor("companyform.next"),
                enabled = !state.isSaving && !state.isNavigatingBack,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WarmSand,
                    contentColor = DeepBlue,
                ),
            ) {
                Text("Next")
            }
        }
    }
}

/**
 * Shows the label, then the value or the placeholder, then a divider as an underline. A null or
 * blank value, such as "  ", shows the placeholder in the muted color. The whole row is clickable,
 * not just the text.
 */
@Composable
internal fun PickerField(
    label: String,
    value: String?,
    placeholder: String,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = OnCardMuted, fontSize = 13.sp)
        Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(
                    value?.takeIf { it.isNotBlank() } ?: placeholder,
                    color = if (value.isNullOrBlank()) OnCardMuted else OnCardPrimary,
                    fontSize = 15.sp,
                )
            }
        }
        HorizontalDivider(color = CardBorder)
    }
}

/**
 * clip comes before background and clickable, so both the fill and the touch ripple stay inside
 * the rounded corners. The border is drawn with the same 10dp shape. The padding comes after
 * clickable, so the whole padded chip is the touch target.
 */
@Composable
internal fun YesNoChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) PrimarySelectedFill else Color.Transparent)
            .border(
                1.dp,
                if (selected) PrimarySelectedBorder else CardBorder,
                RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) OnPrimary else OnCardPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The fixed 36dp square keeps every chip the same size, so the two-digit 10 lines up with 1 to 9.
 * The selection colors match YesNoChip, using an 8dp corner instead.
 */
@Composable
internal fun RankChip(rank: Int, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) PrimarySelectedFill else Color.Transparent)
            .border(
                1.dp,
                if (selected) PrimarySelectedBorder else CardBorder,
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            rank.toString(),
            color = if (selected) OnPrimary else OnCardPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
