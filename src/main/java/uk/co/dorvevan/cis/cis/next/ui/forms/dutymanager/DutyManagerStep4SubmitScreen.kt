/*
 * Renders the last step of the duty manager log form, where the duty manager signs and the log is
 * submitted. It watches the view model's uiState and keeps a local signature pad state. On Submit
 * it exports the drawing when needed, hands the file to the view model, and then calls submit.
 * Clear resets both the pad and the stored signature file. Once uiState reports a submitted log
 * id, a success dialog appears, and its ok button runs onSubmitted.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.ui.forms.components.SignaturePad
import uk.co.dorvevan.cis.cis.next.ui.forms.components.rememberSignaturePadState
import uk.co.dorvevan.cis.cis.next.ui.guides.content.FormsGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

@Composable
fun DutyManagerStep4SubmitScreen(
    viewModel: DutyManagerLogViewModel,
    onSubmitted: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val padState = rememberSignaturePadState()
    // The Android context is needed only by exportSignature when the Submit button writes the
    // drawn signature out.
    val context = LocalContext.current
    DutyManagerStepScaffold(
        title = "Duty Manager Sign",
        stepIndex = 3,
        stepCount = uiState.stepCount,
        guide = FormsGuides.DUTY_MANAGER_LOG,
        actions = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Clearing the stored file matters as well as clearing the pad. Submit exports
                // only while dutyManagerSignFile is null, so without this step a new drawing would
                // never replace an earlier export.
                OutlinedButton(
                    onClick = {
                        padState.clear()
                        viewModel.clearDutyManagerSign()
                    },
                    enabled = !uiState.isSubmitting,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                ) {
                    Text("Clear signature")
                }
                Button(
                    onClick = {
                        // Export the drawn signature only if none has been stored yet
                        if (!padState.isEmpty && uiState.draft.dutyManagerSignFile == null) {
                            // If exportSignature returns null, the let block is skipped and
                            // onDutyManagerSignCaptured is not called. Submit still runs on the
                            // next line either way. It receives whether the pad has strokes and an
                            // empty completion lambda, so success is shown only through
                            // submittedLogId.
                            exportSignature(context, padState, "dutymanager")
                                ?.let(viewModel::onDutyManagerSignCaptured)
                        }
                        viewModel.submit(!padState.isEmpty) {}
                    },
                    enabled = !uiState.isSubmitting,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WarmSand,
                        contentColor = DeepBlue,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .guideAnchor("dutymanager.submit"),
                ) {
                    // Both buttons are disabled while isSubmitting is true, and this label
                    // switches to show progress.
                    Text(if (uiState.isSubmitting) "Submitting..." else "Submit")
                }
            }
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Have the duty manager sign below to complete and submit this report.",
                fontSize = 14.sp,
                color = OnCardMuted,
            )
            SignaturePad(
                state = padState,
                modifier = Modifier.guideAnchor("dutymanager.duty-manager-sign"),
            )
            // Field errors and general errors each get their own line, so both can show at the
            // same time.
            if (uiState.fieldError != null) {
                Text(uiState.fieldError ?: "", fontSize = 13.sp, color = ErrorRedOnWhite)
            }
            if (uiState.errorMessage != null) {
                Text(uiState.errorMessage ?: "", fontSize = 13.sp, color = ErrorRedOnWhite)
            }
        }
    }

    // The dialog's onDismissRequest does nothing, so tapping outside it or pressing back leaves it
    // open. Only the ok button moves on, by calling onSubmitted.
    if (uiState.submittedLogId != null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = onSubmitted) { Text("ok") }
            },
            title = { Text("successfully submitted") },
            text = { Text("Duty Manager Log #${uiState.submittedLogId} has been submitted successfully.") },
        )
    }
}
