/*
 * Renders the security-staff signing step of the duty manager log and turns a drawn signature into
 * a JPEG file for the view model. The screen reads the draft and any field error from the view
 * model's uiState flow and sends edits back through its setters. The pad's strokes live in a
 * remembered SignaturePadState, apart from the draft, so the pad and the saved file are tracked
 * separately. On Next, the signature is exported and handed to the view model before onStep3Next
 * validates the step. exportSignature writes the image into the forms photo directory under the
 * app's files dir.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.data.forms.FormsPhotoFiles
import uk.co.dorvevan.cis.cis.next.ui.forms.components.SignaturePad
import uk.co.dorvevan.cis.cis.next.ui.forms.components.SignaturePadState
import uk.co.dorvevan.cis.cis.next.ui.forms.components.rememberSignaturePadState
import uk.co.dorvevan.cis.cis.next.ui.guides.content.FormsGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import java.io.File

/**
 * Duty Manager log step for the security staff signature.
 *
 * The "Next" button exports the drawn signature (if any and not yet saved) and
 * advances only when the view model accepts the step.
 */
@Composable
fun DutyManagerStep3SecuritySignScreen(
    viewModel: DutyManagerLogViewModel,
    onNext: () -> Unit,
) {
    // Each emission recomposes the screen, so the checkbox, reason field and error text always
    // show the view model's latest draft.
    val uiState by viewModel.uiState.collectAsState()
    // Only this state knows whether strokes were drawn; the draft learns of a signature only when
    // a file is exported into it.
    val padState = rememberSignaturePadState()
    val context = LocalContext.current

    // The step count comes from uiState, so the progress display follows the view model rather
    // than a fixed total.
    DutyManagerStepScaffold(
        title = "Security Staff Sign",
        stepIndex = 2,
        stepCount = uiState.stepCount,
        actions = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Clearing only the pad would leave any recorded file in the draft, and the Next
                // handler exports only while securityStaffSignFile is null.
                OutlinedButton(
                    onClick = {
                        padState.clear()
                        viewModel.clearSecuritySign()
                    },
                    shape = RoundedCornerShape(14.dp),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                ) { Text("Clear Signature") }

                Button(
                    onClick = {
                        // Save the drawn signature once, then let the view model validate the step.
                        if (!padState.isEmpty && uiState.draft.securityStaffSignFile == null) {
                            // With tag "security" the file is named like "<current
                            // millis>_security.jpg", so later exports get new names instead of
                            // overwriting.
                            val file = exportSignature(context, padState, "security")
                            // A failed export records nothing, but validation below still runs and
                            // receives isSignCaptured from the pad, not from the file.
                            if (file != null) {
                                viewModel.onSecuritySignCaptured(file)
                            }
                        }
                        if (viewModel.onStep3Next(isSignCaptured = !padState.isEmpty)) {
                            // Navigation happens only when onStep3Next returns true; otherwise the
                            // screen stays and shows fieldError from the view model.
                            onNext()
                        }
                    },
                    shape = RoundedCornerShape(14.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = WarmSand,
                            contentColor = DeepBlue,
                        ),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                ) { Text("Next") }
            }
        },
        guide = FormsGuides.DUTY_MANAGER_LOG,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checked state comes from the draft, so a tick shows only after
                // setOfficeRefusedToSign updates uiState.
                Checkbox(
                    checked = uiState.draft.officeRefusedToSignForm,
                    onCheckedChange = viewModel::setOfficeRefusedToSign,
                    colors = CheckboxDefaults.colors(checkedColor = WarmSand),
                )
                Text(
                    text = "Officer refused to sign form",
                    color = OnCardPrimary,
                    fontSize = 14.sp,
                )
            }

            // Reason field, shown only when the officer refused to sign.
            if (uiState.draft.officeRefusedToSignForm) {
                // Its text is held in the draft, so it stays in the draft if the box is unticked
                // and the field is hidden.
                OutlinedTextField(
                    value = uiState.draft.officeRefusedToSignFormReason,
                    onValueChange = viewModel::setOfficeRefusedReason,
                    label = { Text("Why?") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = OnCardPrimary,
                        unfocusedTextColor = OnCardPrimary,
                        focusedBorderColor = WarmSand,
                        unfocusedBorderColor = CardBorder,
                        focusedLabelColor = WarmSand,
                        unfocusedLabelColor = OnCardMuted,
                    ),
                )
            }

            Text(text = "Signature", color = OnCardMuted, fontSize = 13.sp)
            // The guide anchor key lets the duty manager log guide point at this pad.
            SignaturePad(
                state = padState,
                modifier = Modifier.guideAnchor("dutymanager.security-sign"),
            )

            // Nothing is drawn when fieldError is null, so the layout shrinks once the view model
            // clears the error.
            uiState.fieldError?.let { error ->
                Text(text = error, color = ErrorRedOnWhite, fontSize = 13.sp)
            }
        }
    }
}

/** Exports a [SignaturePadState] bitmap → JPEG in the forms_photos dir under filesDir. */
fun exportSignature(
    context: Context,
    padState: SignaturePadState,
    tag: String,
): File? {
    // mkdirs is called on every export; when the directory already exists it does nothing.
    val dir = File(context.filesDir, FormsPhotoFiles.DIR_NAME).also { it.mkdirs() }
    val file = File(dir, "${System.currentTimeMillis()}_$tag.jpg")
    // Callers get null whenever exportToFile reports false, so they never receive a path that was
    // not written.
    return if (padState.exportToFile(file)) file else null
}
