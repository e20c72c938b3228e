/*
 * Shows a form for creating or editing an asset, backed by an AssetFormViewModel built from the
 * seed and session manager. Each text field sends its edits to a matching update method on the
 * ViewModel and shows the value read back from uiState. The Type, Supplier and Site fields are tap
 * targets that set local flags, and those flags open searchable bottom sheets. A choice made in a
 * sheet goes to a select method on the ViewModel. Save calls viewModel.save(), and the screen
 * calls onSaved once uiState.saved turns true.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import uk.co.dorvevan.cis.cis.next.data.model.AssetFormSeed
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.forms.components.SearchablePickerSheet
import uk.co.dorvevan.cis.cis.next.ui.guides.content.AssetGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

@Composable
fun AssetFormScreen(
    seed: AssetFormSeed,
    sessionManager: SessionManager,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner when there
    // is one. So the factory, and the seed it carries, are used only when the ViewModel is first
    // created, and later recompositions with another seed keep that first instance.
    val viewModel: AssetFormViewModel = viewModel(
        factory = AssetFormViewModel.Factory(seed, sessionManager),
    )
    // collectAsState recomposes the screen on each new uiState, so every field, picker and button
    // below reads the latest state.
    val uiState by viewModel.uiState.collectAsState()

    // Sheet visibility lives in the composition, not in the ViewModel. Because these use remember
    // rather than rememberSaveable, an open sheet is not restored after the activity is recreated.
    var showTypeSheet by remember { mutableStateOf(false) }
    var showSupplierSheet by remember { mutableStateOf(false) }
    var showSiteSheet by remember { mutableStateOf(false) }

    // The effect is keyed on saved, so it runs at first composition and again each time saved
    // changes. onSaved fires only when saved is true, including at once if the state starts out
    // saved.
    LaunchedEffect(uiState.saved) {
        if (uiState.saved) onSaved()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            AppScreenHeader(
                title = if (uiState.isEditing) "Edit Asset" else "Add New Asset",
                onBack = onBack,
                guide = AssetGuides.FORM,
            )

            // While lookups load, a spinner takes the place of the whole card. The picker fields
            // are then not shown, so no sheet can be opened before the lookup lists are filled.
            if (uiState.isLoadingLookups) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 60.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = WarmSand)
                }
            } else {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    colors = CardDefaults.cardColors(containerColor = CardWhite),
                    shape = RoundedCornerShape(20.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                ) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        // The strings passed to guideAnchor mark the name, type, supplier, site
                        // and save controls for the guide named in the header. Serial, NFC, QR,
                        // make, model and description have none.
                        FormField(
                            label = "Name",
                            value = uiState.name,
                            onValueChange = { viewModel.updateName(it) },
                            modifier = Modifier.guideAnchor("assetform.name"),
                        )

                        // Asset type picker
                        PickerField(
                            label = "Type",
                            value = uiState.selectedType?.type ?: "",
                            onClick = { showTypeSheet = true },
                            modifier = Modifier.guideAnchor("assetform.type"),
                        )

                        // Supplier picker
                        PickerField(
                            label = "Supplier",
                            value = uiState.selectedSupplier?.supplierName ?: "",
                            onClick = { showSupplierSheet = true },
                            modifier = Modifier.guideAnchor("assetform.supplier"),
                        )

                        // Site picker
                        PickerField(
                            label = "Site",
                            value = uiState.selectedSite?.name ?: "",
                            onClick = { showSiteSheet = true },
                            modifier = Modifier.guideAnchor("assetform.site"),
                        )

                        FormField(
                            label = "Serial Number",
                            value = uiState.serialNumber,
                            onValueChange = { viewModel.updateSerialNumber(it) },
                        )
                        FormField(
                            label = "NFC Tag",
                            value = uiState.nfcTag,
                            onValueChange = { viewModel.updateNfcTag(it) },
                        )
                        FormField(
                            label = "QR Code",
                            value = uiState.qrCode,
                            onValueChange = { viewModel.updateQrCode(it) },
                        )
                        FormField(
                            label = "Make",
                            value = uiState.make,
                            onValueChange = { viewModel.updateMake(it) },
                        )
                        FormField(
                            label = "Model",
                            value = uiState.model,
                            onValueChange = { viewModel.updateModel(it) },
                        )
                        FormField(
                            label = "Description",
                            value = uiState.description,
                            onValueChange = { viewModel.updateDescription(it) },
                            minLines = 3,
                        )

                        // Shown only when the ViewModel sets a non-null errorMessage. Otherwise
                        // nothing here takes up space.
                        uiState.errorMessage?.let {
                            Text(
                                text = it,
                                color = errorRed,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }

                        // The button is disabled while isSaving is true, so taps during a save are
                        // ignored and save() is not started a second time. Its content changes to
                        // a spinner for the same period.
                        Button(
                            onClick = { viewModel.save() },
                            enabled = !uiState.isSaving,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 20.dp)
                                .height(52.dp)
                                .guideAnchor("assetform.save"),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = WarmSand,
                                contentColor = DeepBlue,
                            ),
                        ) {
                            if (uiState.isSaving) {
                                CircularProgressIndicator(
                                    color = DeepBlue,
                                    modifier = Modifier,
                                )
                            } else {
                                Text(
                                    text = if (uiState.isEditing) "Save Changes" else "Save Asset",
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 16.sp,
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // Types are mapped into MasterDataItem so they can use the shared sheet, with a null type name
    // shown as an empty string. The picked item is then matched back to the original by id. If no
    // id matches, nothing is selected but the sheet still closes. If ids repeat, the first match
    // wins.
    if (showTypeSheet) {
        // rememberModalBottomSheetState is called only inside this branch, so each opening of the
        // sheet starts with a fresh state.
        SearchablePickerSheet(
            title = "Select type",
            items = uiState.types.map { MasterDataItem(id = it.id, name = it.type ?: "") },
            sheetState = rememberModalBottomSheetState(),
            onSelect = { selected ->
                val original = uiState.types.firstOrNull { it.id == selected.id }
                original?.let { viewModel.selectType(it) }
                showTypeSheet = false
            },
            onDismiss = { showTypeSheet = false },
            false,
        )
    }

    // Works the same way as the type sheet, but supplierName is used directly as the display name,
    // and selection maps back to the supplier by id.
    if (showSupplierSheet) {
        SearchablePickerSheet(
            title = "Select supplier",
            items = uiState.suppliers.map { MasterDataItem(id = it.id, name = it.supplierName) },
            sheetState = rememberModalBottomSheetState(),
            onSelect = { selected ->
                val original = uiState.suppliers.firstOrNull { it.id == selected.id }
                original?.let { viewModel.selectSupplier(it) }
                showSupplierSheet = false
            },
            onDismiss = { showSupplierSheet = false },
            false,
        )
    }

    // Sites are already MasterDataItem values, so they go to the sheet unchanged and the selected
    // item is passed straight to selectSite.
    if (showSiteSheet) {
        SearchablePickerSheet(
            title = "Select site",
            items = uiState.sites,
            sheetState = rememberModalBottomSheetState(),
            onSelect = { selected ->
                viewModel.selectSite(selected)
                showSiteSheet = false
            },
            onDismiss = { showSiteSheet = false },
            false,
        )
    }
}

/**
 * A muted label sits above an OutlinedTextField that fills the width. The caller's modifier goes
 * on the outer column, before the 14dp top padding, so guide anchors cover both the label and the
 * field. minLines of 3 makes Description start taller.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    minLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.padding(top = 14.dp)) {
        Text(
            text = label,
            color = OnCardMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            minLines = minLines,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = OnCardPrimary,
                unfocusedTextColor = OnCardPrimary,
                focusedBorderColor = WarmSand,
                unfocusedBorderColor = CardBorder,
            ),
        )
    }
}

/**
 * A read-only field styled to match FormField. It shows the current value, or a placeholder when
 * the value is blank, and the only way to change it is through onClick.
 */
@Composable
private fun PickerField(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.padding(top = 14.dp)) {
        Text(
            text = label,
            color = OnCardMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // clickable comes before the inner padding, so the whole rounded box, padding included,
        // responds to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
                .clickable { onClick() }
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // For a blank value, the placeholder is built from the label. For example, "Select
            // Supplier" becomes "select supplier" and then "Select supplier". A value made only of
            // spaces also counts as blank, and the muted colour marks the placeholder.
            Text(
                text = value.ifBlank { "Select $label".lowercase().replaceFirstChar { it.uppercase() } },
                color = if (value.isBlank()) OnCardMuted else OnCardPrimary,
                fontSize = 16.sp,
            )
        }
    }
}
