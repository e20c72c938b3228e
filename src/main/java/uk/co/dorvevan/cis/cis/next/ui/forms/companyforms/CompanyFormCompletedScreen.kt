/*
 * Shows a stateless, full-screen confirmation after a company form is finished: a check icon, a
 * title, an optional subject line, an optional reference number, and a button that hands control
 * back to the caller through onDone.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Holds no state of its own, so the caller supplies the text and decides what happens when the
 * button is pressed.
 */
@Composable
fun CompanyFormCompletedScreen(subject: String, referenceId: Int, onDone: () -> Unit) {
    Box(
        modifier         = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier            = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Modifier order matters here: the first padding leaves an 8dp gap outside the tinted
            // circle, and the second padding sits inside it, giving a 20dp ring around the icon.
            Box(
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .background(WarmSand.copy(alpha = 0.15f), CircleShape)
                    .padding(20.dp)
            ) {
                // The null content description makes accessibility services skip the icon, since
                // the title below already says the same thing.
                Icon(Icons.Filled.CheckCircle, null, tint = WarmSand, modifier = Modifier.height(48.dp))
            }
            Text("Form completed", color = textOnNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // A blank subject, whether empty or only spaces, drops the whole line so that spacedBy
            // adds no empty gap.
            if (subject.isNotBlank()) {
                Text(subject, color = textOnNavyMuted, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
            // Zero or negative values mean there is no reference: 0 hides the line, while 1042
            // shows "Reference: 1042".
            if (referenceId > 0) {
                Text("Reference: $referenceId", color = textOnNavyMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            // The top padding adds to the column's 12dp spacing, so the button sits 28dp below the
            // last text line.
            Button(
                onClick  = onDone,
                shape    = RoundedCornerShape(14.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(52.dp)
            ) { Text("Back to the hub") }
        }
    }
}
