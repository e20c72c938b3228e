package uk.co.dorvevan.cis.cis.next.ui.forms.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Modal bottom sheet for selecting one or more [MasterDataItem]s.
 *
 * Renders a title header, a filter text field, a scrollable list of items
 * with multi-select checkboxes, and a "Done" confirmation button.
 *
 * An optional [showCode] flag controls whether the item's code is rendered
 * as secondary text below its name.
 *
 * @param title         Sheet heading.
 * @param items         Full list of available items.
 * @param selectedIds   Currently selected IDs — checkboxes are synced to this.
 * @param sheetState    Controls sheet visibility and expansion state.
 * @param onToggle      Called when a checkbox is tapped.
 * @param onDone        Called when the user taps the Done button to confirm.
 * @param onDismiss     Called when the sheet is swiped away (no confirm).
 * @param showCode      When `true`, renders item codes below their names.
 */
@Composable
fun MultiSelectPickerSheet(
    title: String,
    items: List<MasterDataItem>,
    selectedIds: List<Int>,
    sheetState: SheetState,
    onToggle: (MasterDataItem) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    showCode: Boolean = false,
) {
    // The query lives only while this sheet is composed; the selection itself is held by the
    // caller through selectedIds.
    var search by remember { mutableStateOf("") }
    // Recomputed only when the query or the items list changes, not on every toggle.
    val filtered = remember(search, items) {
        // An empty or whitespace-only query shows every item; any other query is matched
        // untrimmed.
        if (search.isBlank()) items
        else items.filter {
            // Case-insensitive substring match on name or code, even when showCode is false, so
            // "ab" matches both a name "Cab" and a code "AB1".
            it.name.contains(search, ignoreCase = true) ||
                it.code.contains(search, ignoreCase = true)
        }
    }

    // Neither callback hides the sheet here; the caller owns closing it after onDone or onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CardWhite,
    ) {
        // The list below has a fixed 360dp height, so the sheet and the Done button keep their
        // place as the filter changes the row count.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // Title
            Text(
                text = title,
                color = OnCardPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 12.dp),
            )

            // Filter search
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search…") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = OnCardPrimary,
                    unfocusedTextColor = OnCardPrimary,
                    focusedBorderColor = WarmSand,
                    focusedLeadingIconColor = WarmSand,
                ),
            )

            // Scrollable item list
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .height(360.dp),
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // Item ids must be unique, because LazyColumn rejects duplicate keys.
                items(
                    filtered,
                    key = { it.id },
                ) { item ->
                    CheckboxListItem(
                        title = item.name,
                        subtitle = if (showCode) item.code else null,
                        isSelected = item.id in selectedIds,
                        onToggle = { onToggle(item) },
                    )
                    // A divider is drawn after every row, including the last.
                    HorizontalDivider(color = WarmSand.copy(alpha = 0.3f))
                }
            }

            // Done button
            Button(
                onClick = onDone,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 8.dp)
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WarmSand,
                    contentColor = DeepBlue,
                ),
            ) {
                // The count comes from selectedIds, not the filtered list, so selected items
                // hidden by the current query are still counted.
                Text(
                    when {
                        // Duplicate ids in selectedIds would each add to this count.
                        selectedIds.isEmpty() -> "Done"
                        selectedIds.size == 1 -> "Done — 1 selected"
                        else -> "Done — ${selectedIds.size} selected"
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
