/*
 * Shows a modal bottom sheet with a search field above a list of master data items, and reports
 * the tapped item to the caller. Each keystroke updates a locally held query. That query drives a
 * case-insensitive filter on name, code and employee number, and is also passed to onQueryChange
 * so the caller can supply extra results. The shown list is recomputed only when its inputs
 * change, and is drawn as a fixed-height lazy list keyed by id. The sheet does not hide itself on
 * selection, so closing it is left to the caller.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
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
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.subtleBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchablePickerSheet(
    title: String,
    items: List<MasterDataItem>,
    sheetState: SheetState,
    onSelect: (MasterDataItem) -> Unit,
    onDismiss: () -> Unit,
    showCode: Boolean = false,
    onQueryChange: ((String) -> Unit)? = null,
    extraMatches: List<MasterDataItem> = emptyList(),
    /** False shows [items] unfiltered: the caller does its own search through [onQueryChange]. */
    filterLocally: Boolean = true,
) {
    // Held with remember rather than rememberSaveable, so the query starts empty each time the
    // sheet enters composition and is not kept across configuration changes.
    var query by remember { mutableStateOf("") }
    // Memoize so the LazyColumn doesn't rebuild its content lambda every recomposition.
    // extraMatches float to the top; duplicates by id are dropped.
    val filtered = remember(query, items, extraMatches, filterLocally) {
        // A blank query such as "  " shows every item. A null employeeNumber never matches. For
        // example, query "ab" matches name "Gabby" or code "AB12".
        val local = if (query.isBlank() || !filterLocally) items else items.filter {
            it.name.contains(query, ignoreCase = true) ||
            it.code.contains(query, ignoreCase = true) ||
            (it.employeeNumber?.contains(query, ignoreCase = true) == true)
        }
        // distinctBy keeps the first occurrence, so extras win their position. Extras are shown
        // even if they fail the local filter. Example: extras [A(id 1)] and local [B(id 2), A(id
        // 1)] give [A, B].
        if (extraMatches.isNotEmpty()) (extraMatches + local).distinctBy { it.id } else local
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CardWhite,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            Text(
                title,
                color = OnCardPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // The local query is set before the callback. The callback fires on every edit,
            // including clearing the field to an empty string.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; onQueryChange?.invoke(it) },
                placeholder = { Text("Search", color = OnCardPrimary.copy(alpha = 0.38f)) },
                leadingIcon = {
                    Icon(
                        Icons.Default.Search,
                        contentDescription = null,
                        tint = OnCardPrimary.copy(alpha = 0.6f),
                    )
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = OnCardPrimary, unfocusedTextColor = OnCardPrimary,
                    focusedBorderColor = WarmSand, focusedLeadingIconColor = WarmSand,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            // The fixed 420.dp height keeps the list scrolling inside the sheet whatever the
            // result count.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .height(420.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Lazy list keys must be unique, and distinctBy only runs when extraMatches is
                // non-empty, so items must not repeat ids. With showCode and code "A1", the row
                // reads "A1: Alpha". An empty code falls back to the name alone.
                items(filtered, key = { it.id }) { item ->
                    Text(
                        text = if (showCode && item.code.isNotEmpty()) "${item.code}: ${item.name}"
                        else item.name,
                        color = OnCardPrimary,
                        fontSize = 15.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(item) }
                            .padding(vertical = 14.dp),
                    )
                    // A divider follows every row, the last one included.
                    HorizontalDivider(color = subtleBorder, thickness = 0.5.dp)
                }
            }
        }
    }
}
