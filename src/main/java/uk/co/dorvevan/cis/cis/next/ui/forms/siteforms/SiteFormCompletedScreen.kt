/*
 * Shows a full-screen confirmation after a site form is completed: a gradient backdrop, a check
 * icon in a tinted circle, a title, optional subject and reference lines, and one or two buttons.
 * The composable holds no state of its own. It only renders its arguments and passes button taps
 * to the callbacks it is given. The Done button is always shown, while the response button depends
 * on whether its handler is null.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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

// ── Completed state ───────────────────────────────────────────────────────────
@Composable
fun SiteFormCompletedScreen(
    subject:      String,
    referenceId:  Int,
    onViewResponse: (() -> Unit)?,  // optional
    onDone:       () -> Unit
) {
    // The gradient runs from navyPrimary at the top to DeepBlue at the bottom, and the centre
    // alignment places the column in the middle of the screen.
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier            = Modifier.fillMaxWidth().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Modifier order matters here. The background is drawn between the two paddings, so
            // the 20dp sits inside the circle around the icon and the 8dp bottom margin sits
            // outside it.
            Box(Modifier.padding(bottom = 8.dp)
                .background(WarmSand.copy(alpha = 0.15f), CircleShape)
                .padding(20.dp)
            ) {
                Icon(Icons.Filled.CheckCircle, null, Modifier.height(48.dp), tint = WarmSand)
            }
            Text("Form completed", color = textOnNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // A blank subject, whether empty or only whitespace, is skipped so that no empty line
            // takes part in the 12dp spacing.
            if (subject.isNotBlank()) {
                Text(subject, color = textOnNavyMuted, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
            // Zero or negative ids count as having no reference. For example, 42 renders as
            // "Reference: SF-42".
            if (referenceId > 0) {
                Text("Reference: SF-$referenceId", color = textOnNavyMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            // Shown only when a handler for viewing the response is given
            if (onViewResponse != null) {
                OutlinedButton(
                    onClick  = onViewResponse,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(52.dp),
                    shape    = RoundedCornerShape(14.dp)
                ) {
                    Icon(Icons.Filled.Description, null, Modifier.height(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("View your response", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // With the response button present, the column's 12dp spacing alone separates the two
            // buttons, so the top padding is 0. When Done is the only button, it gets 16dp of
            // extra space below the text instead.
            Button(
                onClick  = onDone,
                modifier = Modifier.fillMaxWidth().padding(top = if (onViewResponse != null) 0.dp else 16.dp).height(52.dp),
                shape    = RoundedCornerShape(14.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue)
            ) {
                // The spacer puts an 8dp gap between the icon and the label, the same as in the
                // response button.
                Icon(Icons.AutoMirrored.Filled.Assignment, null, Modifier.height(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Done", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
