/*
 * Support request form bound to SupportViewModel, built with the given SessionManager.
 * state.submitted chooses between two contents: the form (subject, description, submit) or a
 * confirmation with a button back. Edits go to updateSubject and updateDescription, and the tap
 * goes to submit. The view model answers through isSubmitting, errorMessage and submitted. The
 * header's back button and the confirmation button both call onClose.
 */
package uk.co.dorvevan.cis.cis.next.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.ui.components.PrimaryButton
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.guides.content.ProfileGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary

/** A support request to technical support: subject and description through [SupportViewModel]. */
@Composable
fun SupportScreen(
    sessionManager: SessionManager,
    onClose: () -> Unit,
) {
    // The factory runs only when the owner has no SupportViewModel yet, so the typed text and the
    // submitted flag survive recomposition.
    val viewModel: SupportViewModel = viewModel(factory = SupportViewModel.Factory(sessionManager))
    // Each new uiState value recomposes the screen and can switch it between the form and the
    // confirmation.
    val state by viewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        // The header takes the ProfileGuides.SUPPORT guide, whose steps can point at the anchors
        // registered below.
        AppScreenHeader(title = "Support", onBack = onClose, guide = ProfileGuides.SUPPORT)
        // The padding comes after verticalScroll, so the 20dp acts as an outer margin that scrolls
        // along with the card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = CardWhite),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                // Once submitted is true, the fields, their anchors and the error text leave the
                // composition, and only the confirmation remains.
                if (state.submitted) {
                    Text("Request sent", color = OnCardPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Technical support has your request and will get back to you.",
                        color = OnCardMuted,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // This button leaves the screen the same way as the header's back button.
                    PrimaryButton("Back to Profile", onClose, Modifier.padding(top = 20.dp))
                } else {
                    // The value comes from state.subject. The field is disabled during submission,
                    // so the text sent cannot change mid-request.
                    OutlinedTextField(
                        value = state.subject,
                        onValueChange = viewModel::updateSubject,
                        label = { Text("Subject") },
                        singleLine = true,
                        enabled = !state.isSubmitting,
                        modifier = Modifier.fillMaxWidth().guideAnchor("support.subject"),
                    )
                    // The description is multi-line, with at least five lines tall from the start.
                    OutlinedTextField(
                        value = state.description,
                        onValueChange = viewModel::updateDescription,
                        label = { Text("Description") },
                        minLines = 5,
                        enabled = !state.isSubmitting,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).guideAnchor("support.description"),
                    )
                    // The error shows only in the form branch, under the description and above
                    // Submit.
                    state.errorMessage?.let {
                        Text(it, color = ErrorRedOnWhite, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
                    }
                    // enabled and busy both follow isSubmitting, so submit cannot be called again
                    // while a request is in flight.
                    PrimaryButton(
                        "Submit",
                        enabled = !state.isSubmitting,
                        onClick = viewModel::submit,
                        modifier = Modifier.padding(top = 20.dp).guideAnchor("support.submit"),
                        busy = state.isSubmitting,
                    )
                }
            }
        }
    }
}

