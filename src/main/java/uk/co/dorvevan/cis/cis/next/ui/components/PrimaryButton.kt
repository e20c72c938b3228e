package uk.co.dorvevan.cis.cis.next.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/** A screen's main action: full width, sand with navy text; a spinner takes the label's place while [busy]. */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = WarmSand,
            contentColor = DeepBlue,
            disabledContainerColor = WarmSand.copy(alpha = 0.4f),
            disabledContentColor = DeepBlue,
        ),
    ) {
        if (busy) CircularProgressIndicator(color = DeepBlue, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
        else Text(label, fontWeight = FontWeight.Bold)
    }
}
