package uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2InputType
import uk.co.dorvevan.cis.cis.next.ui.components.PrimaryButton
import uk.co.dorvevan.cis.cis.next.ui.components.ContentCard
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2QuestionModel
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.forms.components.PhotoCaptureSlot
import uk.co.dorvevan.cis.cis.next.ui.forms.components.SearchablePickerSheet
import uk.co.dorvevan.cis.cis.next.ui.guides.content.FormsGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted

/** The report date as the server takes it. */
internal val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
/** Date answers as they are saved and shown; the view model parses them back on Undo. */
internal val DISPLAY_DATE = SimpleDateFormat("dd/MM/yyyy", Locale.UK)
internal val DISPLAY_DATE_TIME = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK)

/**
 * The incident report: the header (date and time, officer, branch, site) and Start, then the
 * server's questions one at a time, the answers so far with Undo of the last, and the sent state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IncidentReportScreen(
    viewModel: IncidentReportViewModel,
    onExit: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    var picker by remember { mutableStateOf<String?>(null) }
    // "report" picks the report's date and time, "answer" a date answer.
    var datePickerFor by remember { mutableStateOf<String?>(null) }
    // The day picked for a date and time, and which of the two it is for, while its time is picked.

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        AppScreenHeader(title = "Incident Report", onBack = onExit, guide = FormsGuides.INCIDENT_REPORT)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (state.isSubmitted) {
                Text("Report submitted", color = textOnNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Your incident report has been sent.", color = textOnNavyMuted, fontSize = 14.sp)
                PrimaryButton("Done", onExit)
                return@Column
            }
            ContentCard {
                val locked = state.headerLocked
                HeaderField("Date and time", DISPLAY_DATE_TIME.format(state.date), locked, Modifier.guideAnchor("incident.date-time")) {
                    datePickerFor = "report"
                }
                HeaderField("Officer", state.selectedOfficer?.name ?: "Select officer", locked, Modifier.guideAnchor("incident.officer")) { picker = "officer" }
                HeaderField("Branch", state.selectedBranch?.name ?: "Select branch", locked, Modifier.guideAnchor("incident.branch")) { picker = "branch" }
                HeaderField("Site", state.selectedSite?.name ?: "Select site", locked, Modifier.guideAnchor("incident.site")) { picker = "site" }
                if (state.isLoadingHeaderData) CircularProgressIndicator(color = WarmSand, modifier = Modifier.size(24.dp))
                state.headerErrorMessage?.let { Text(it, color = ErrorRedOnWhite, fontSize = 13.sp) }
                if (!locked) {
                    PrimaryButton("Start Report", viewModel::startReport, Modifier.guideAnchor("incident.start"))
                }
            }
            if (state.answeredQuestions.isNotEmpty()) {
                ContentCard {
                    Text("Answers", color = OnCardPrimary, fontWeight = FontWeight.Bold)
                    state.answeredQuestions.forEachIndexed { index, answered ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(answered.question.question, color = OnCardMuted, fontSize = 12.sp)
                                Text(answered.displayAnswer, color = OnCardPrimary, fontSize = 14.sp)
                            }
                            if (index == state.answeredQuestions.lastIndex) {
                                TextButton(onClick = viewModel::deleteLastAnswer, enabled = !state.isDeletingLastAnswer && !state.isSaving) {
                                    Text("Undo")
                                }
                            }
                        }
                        if (index < state.answeredQuestions.lastIndex) HorizontalDivider()
                    }
                }
            }
            state.currentQuestion?.let { question ->
                ContentCard(Modifier.guideAnchor("incident.question")) {
                    QuestionInput(question, state, viewModel) { datePickerFor = "answer" }
                    state.errorMessage?.let { Text(it, color = ErrorRedOnWhite, fontSize = 13.sp) }
                    PrimaryButton(
                        if (state.currentQuestionLikelyHasMore) "Next" else "Review & Submit",
                        enabled = !state.isSaving,
                        busy = state.isSaving,
                        modifier = Modifier.guideAnchor("incident.next"),
                        onClick = viewModel::saveCurrentAnswer,
                    )
                }
            }
            if (state.currentQuestion == null && state.headerLocked) {
                state.errorMessage?.let { Text(it, color = textOnNavy, fontSize = 13.sp) }
                if (state.isLoadingQuestion || state.isSubmitting) CircularProgressIndicator(color = WarmSand)
            }
        }
    }

    val pickerItems: List<MasterDataItem> = when (picker) {
        "officer" -> state.officers
        "branch" -> state.branches
        "site" -> state.sites
        else -> emptyList()
    }
    picker?.let { which ->
        SearchablePickerSheet(
            title = "Select $which",
            items = pickerItems,
            sheetState = rememberModalBottomSheetState(),
            onSelect = { item ->
                when (which) {
                    "officer" -> viewModel.selectOfficer(item)
                    "branch" -> viewModel.selectBranch(item)
                    else -> viewModel.selectSite(item)
                }
                picker = null
            },
            onDismiss = { picker = null },
        )
    }
    datePickerFor?.let { target ->
        // Opens on the date already given, else today; a plain date answer needs no time.
        DateTimeDialogs(
            initial = if (target == "report") state.date else state.currentDate ?: Date(),
            withTime = !(target == "answer" && state.currentQuestion?.inputType == IncidentV2InputType.DATE),
            onDismiss = { datePickerFor = null },
        ) { picked ->
            datePickerFor = null
            if (target == "report") viewModel.updateDate(picked) else viewModel.updateDateAnswer(picked)
        }
    }
}

/** A date picker, then with [withTime] a 24-hour time picker; [onPicked] gets the local date and time chosen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DateTimeDialogs(initial: Date, withTime: Boolean, onDismiss: () -> Unit, onPicked: (Date) -> Unit) {
    var pickedDay by remember { mutableStateOf<Long?>(null) }
    val day = pickedDay
    if (day == null) {
        val dateState = rememberDatePickerState(initialSelectedDateMillis = initial.time)
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = {
                    val selected = dateState.selectedDateMillis
                    when {
                        selected == null -> onDismiss()
                        withTime -> pickedDay = selected
                        else -> onPicked(localDay(selected, 0, 0))
                    }
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        ) { DatePicker(state = dateState) }
    } else {
        val now = Calendar.getInstance().apply { time = initial }
        val timeState = rememberTimePickerState(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), is24Hour = true)
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Time") },
            text = { TimePicker(state = timeState) },
            confirmButton = { TextButton(onClick = { onPicked(localDay(day, timeState.hour, timeState.minute)) }) { Text("OK") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        )
    }
}

/** The date picker's UTC day as that day in the device's zone, at [hour]:[minute]. */
internal fun localDay(utcDayMillis: Long, hour: Int, minute: Int): Date {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcDayMillis }
    return Calendar.getInstance().apply {
        clear()
        set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), hour, minute)
    }.time
}

@Composable
private fun QuestionInput(
    question: IncidentV2QuestionModel,
    state: IncidentReportUiState,
    viewModel: IncidentReportViewModel,
    onPickDate: () -> Unit,
) {
    if (question.header.isNotBlank()) Text(question.header, color = OnCardMuted, fontSize = 12.sp)
    Text(question.question, color = OnCardPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    when (question.inputType) {
        IncidentV2InputType.DATE, IncidentV2InputType.DATE_TIME -> {
            val format = if (question.inputType == IncidentV2InputType.DATE) DISPLAY_DATE else DISPLAY_DATE_TIME
            HeaderField("Answer", state.currentDate?.let { format.format(it) } ?: "Select date", false, Modifier, onPickDate)
        }
        IncidentV2InputType.CHECKBOX -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { viewModel.updateBool(!state.currentBool) }) {
            Checkbox(checked = state.currentBool, onCheckedChange = viewModel::updateBool)
            Text("Yes", color = OnCardPrimary)
        }
        IncidentV2InputType.LIST -> question.options.sortedBy { it.sortOrder }.forEach { option ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { viewModel.selectOption(option) }) {
                RadioButton(selected = state.currentSelectedOption?.id == option.id, onClick = { viewModel.selectOption(option) })
                Text(option.value, color = OnCardPrimary)
            }
        }
        IncidentV2InputType.SLIDER -> {
            val min = question.sliderValueMin ?: 0
            val max = question.sliderValueMax ?: 10
            // A new slider question starts at its default (else its minimum).
            LaunchedEffect(question.id) {
                if (state.currentSlider !in min..max) viewModel.updateSlider(question.sliderValueDefault ?: min)
            }
            Text("${state.currentSlider}", color = OnCardPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Slider(
                value = state.currentSlider.toFloat(),
                onValueChange = { viewModel.updateSlider(it.toInt()) },
                valueRange = min.toFloat()..max.toFloat(),
                steps = ((question.sliderValueSteps ?: (max - min)) - 1).coerceAtLeast(0),
            )
        }
        IncidentV2InputType.IMAGE_UPLOAD, IncidentV2InputType.FILE_UPLOAD -> PhotoCaptureSlot(
            photo = state.currentPhoto,
            onCaptured = viewModel::setPhoto,
            onRemove = { viewModel.setPhoto(null) },
            modifier = Modifier.size(120.dp),
        )
        else -> OutlinedTextField(
            value = state.currentText,
            onValueChange = viewModel::updateText,
            label = { Text("Answer") },
            keyboardOptions = KeyboardOptions(keyboardType = if (question.inputType == IncidentV2InputType.NUMBER) KeyboardType.Number else KeyboardType.Text),
            minLines = if (question.inputType == IncidentV2InputType.NUMBER) 1 else 3,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
internal fun HeaderField(label: String, value: String, locked: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.fillMaxWidth().clickable(enabled = !locked, onClick = onClick)) {
        Text(label, color = OnCardMuted, fontSize = 12.sp)
        Text(value, color = OnCardPrimary, fontSize = 15.sp, modifier = Modifier.padding(vertical = 4.dp))
        HorizontalDivider()
    }
}

