package uk.co.dorvevan.cis.cis.next.ui.forms.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSandOnWhite

/** One row of a multi-select list: a checkbox, the title and an optional subtitle. */
@Composable
fun CheckboxListItem(
    title: String,
    subtitle: String?,
    isSelected: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = isSelected,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(checkedColor = WarmSandOnWhite, uncheckedColor = OnCardMuted),
        )
        Column(modifier = Modifier.padding(start = 4.dp)) {
            Text(title, color = OnCardPrimary, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = OnCardMuted, fontSize = 12.sp)
        }
    }
}
