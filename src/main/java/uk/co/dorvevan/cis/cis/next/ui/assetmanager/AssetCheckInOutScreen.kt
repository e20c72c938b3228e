/*
 * Draws the check-in or check-out form for one asset over a navy gradient and passes every edit to
 * AssetCheckInOutViewModel, whose uiState alone decides what each field shows. Two local flags
 * choose the open overlay: showOfficers opens the officer picker sheet and datePickerFor opens the
 * date dialog, and each overlay clears its flag when it closes. Photos fill at most MAX_PHOTOS
 * equal-width cells in one row. Submitting hands onDismissToAssetRegister to the view model, which
 * is the only code that can call it.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Date
import uk.co.dorvevan.cis.cis.next.ui.components.ContentCard
import uk.co.dorvevan.cis.cis.next.ui.components.PrimaryButton
import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.forms.components.PhotoCaptureSlot
import uk.co.dorvevan.cis.cis.next.ui.forms.components.SearchablePickerSheet
import uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2.DISPLAY_DATE
import uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2.DISPLAY_DATE_TIME
import uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2.HeaderField
import uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2.DateTimeDialogs
import uk.co.dorvevan.cis.cis.next.ui.guides.content.AssetGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary

/** Photos a check-in/out takes at most (AssetGuides.CHECK_IN_OUT names the limit). */
private const val MAX_PHOTOS = 4

/**
 * Records one check-in or check-out of [asset]: who (an officer, or an outside person), when, the
 * due date, notes and photos. A saved record closes the screen through [onDismissToAssetRegister].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetCheckInOutScreen(
    asset: AssetMobileDto,
    sessionManager: SessionManager,
    onClose: () -> Unit,
    onDismissToAssetRegister: () -> Unit,
) {
    // The factory gets the asset and session to build the view model. viewModel() returns any
    // instance already held by the current ViewModelStoreOwner, so on recomposition the existing
    // one is reused rather than rebuilt.
    val viewModel: AssetCheckInOutViewModel = viewModel(factory = AssetCheckInOutViewModel.Factory(asset, sessionManager))
    val state by viewModel.uiState.collectAsState()
    // Only "O" reads as Check Out; any other status, including an empty or unexpected one, reads
    // as Check In. The label is used both as the header title and as the submit button text.
    val action = if (state.newStatus == "O") "Check Out" else "Check In"
    var showOfficers by remember { mutableStateOf(false) }
    // "time" or "due" while its picker is open; "time" asks for the time of day too.
    var datePickerFor by remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            AppScreenHeader(title = action, onBack = onClose, subtitle = asset.name, guide = AssetGuides.CHECK_IN_OUT)
            ContentCard(Modifier.padding(20.dp)) {
                // Shows the picked officer's name. Until one is picked, the text shows whether the
                // officer list is still loading. Tapping opens the picker even while loading, when
                // state.officers may still be empty.
                HeaderField(
                    "Officer",
                    state.selectedOfficer?.name ?: if (state.isLoadingOfficers) "Loading officers…" else "Select officer",
                    false,
                    Modifier.guideAnchor("assetcheck.officer"),
                ) { showOfficers = true }
                // The clear button appears only once an officer is chosen. Passing null puts the
                // field back to its unselected text.
                if (state.selectedOfficer != null) {
                    TextButton(onClick = { viewModel.selectOfficer(null) }) { Text("Clear officer") }
                }
                // Tapping sets datePickerFor to "time", which opens DateTimeDialogs below with
                // time-of-day picking as well as the date.
                HeaderField("Date / time", DISPLAY_DATE_TIME.format(state.time), false, Modifier.guideAnchor("assetcheck.datetime")) {
                    datePickerFor = "time"
                }
                // An unset due date reads "None". Its dialog then opens at the current date
                // through the fallback in the dialog block below.
                HeaderField("Due date", state.dueDate?.let { DISPLAY_DATE.format(it) } ?: "None", false, Modifier) {
                    datePickerFor = "due"
                }
                if (state.dueDate != null) {
                    TextButton(onClick = { viewModel.updateDueDate(null) }) { Text("Clear due date") }
                }

                // The four outside-contact fields share one column so that a single guide anchor
                // covers all of them.
                Column(Modifier.guideAnchor("assetcheck.external"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Non Head Office contact", color = OnCardPrimary, fontWeight = FontWeight.SemiBold)
                    Field("Name", state.externalName, viewModel::updateExternalName)
                    Field("Email", state.email, viewModel::updateEmail, KeyboardType.Email)
                    Field("Mobile", state.mobile, viewModel::updateMobile, KeyboardType.Phone)
                    Field("Company", state.company, viewModel::updateCompany)
                }
                Field("Notes", state.notes, viewModel::updateNotes)

                Text("Photos", color = OnCardPrimary, fontWeight = FontWeight.SemiBold)
                Row(Modifier.guideAnchor("assetcheck.photos"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The taken photos, then one empty slot while there is room for another.
                    val slots = state.photos + if (state.photos.size < MAX_PHOTOS) listOf(null) else emptyList()
                    // With two photos the slots are [p1, p2, null]. The null draws an empty
                    // capture slot whose onCaptured adds a photo, and its onRemove does nothing
                    // because photo is null.
                    slots.forEach { photo ->
                        PhotoCaptureSlot(
                            photo = photo,
                            onCaptured = viewModel::addPhoto,
                            onRemove = { photo?.let(viewModel::removePhoto) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Fills the row with empty weighted boxes so every slot keeps a quarter of the
                    // width. With 2 photos there are 3 slots and 1 filler. With 4 photos there is
                    // no empty slot and no filler.
                    repeat(MAX_PHOTOS - slots.size) { Box(Modifier.weight(1f)) }
                }

                state.errorMessage?.let { Text(it, color = errorRed, fontSize = 13.sp) }
                // While isSubmitting is set the button is disabled and shows as busy, so a second
                // tap cannot start another submit. Any errorMessage in the state is shown just
                // above it.
                PrimaryButton(
                    action,
                    onClick = { viewModel.submit(onDismissToAssetRegister) },
                    modifier = Modifier.guideAnchor("assetcheck.submit"),
                    enabled = !state.isSubmitting,
                    busy = state.isSubmitting,
                )
            }
        }
    }

    // The sheet lists state.officers as they stand at that moment. Choosing an item both sets the
    // officer and closes the sheet.
    if (showOfficers) {
        SearchablePickerSheet(
            title = "Select officer",
            items = state.officers,
            sheetState = rememberModalBottomSheetState(),
            onSelect = {
                viewModel.selectOfficer(it)
                showOfficers = false
            },
            onDismiss = { showOfficers = false },
        )
    }
    // target is "time" or "due". The dialog starts at the current value, or at now when the due
    // date is unset. Dismissing or picking both set datePickerFor back to null, which removes the
    // dialog.
    datePickerFor?.let { target ->
        DateTimeDialogs(
            initial = (if (target == "time") state.time else state.dueDate) ?: Date(),
            withTime = target == "time",
            onDismiss = { datePickerFor = null },
        ) { picked ->
            datePickerFor = null
            // Any target other than "time" goes to the due date.
            if (target == "time") viewModel.updateTime(picked) else viewModel.updateDueDate(picked)
        }
    }
}

/**
 * A full-width text field with the given keyboard type. It keeps no text of its own: each
 * keystroke goes through onChange to the view model and comes back as the next value.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth(),
    )
}
