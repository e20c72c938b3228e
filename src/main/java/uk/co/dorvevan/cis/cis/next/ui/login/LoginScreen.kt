/*
 * Sign-in form bound to LoginViewModel, which is built with the given SessionManager. The screen
 * only renders uiState and forwards each field edit and the button tap to the view model. While
 * isLoading is true, both fields and the button are disabled and the button shows its busy state.
 * The info and error messages appear only when they are non-null. onLoginSuccess is handed to
 * login() and not called here, so navigation happens only when the view model invokes it.
 */
package uk.co.dorvevan.cis.cis.next.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.ui.components.PrimaryButton
import uk.co.dorvevan.cis.cis.next.R
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSandOnWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary

/** Sign-in: username and password through [LoginViewModel]; [onLoginSuccess] once signed in. */
@Composable
fun LoginScreen(
    sessionManager: SessionManager,
    onLoginSuccess: () -> Unit,
) {
    // The factory is used only when the owner has no LoginViewModel yet, so the view model keeps
    // the sessionManager passed on that first call.
    val viewModel: LoginViewModel = viewModel(factory = LoginViewModel.Factory(sessionManager))
    // Each new uiState value recomposes the form.
    val state by viewModel.uiState.collectAsState()

    // The background comes before verticalScroll, so the gradient stays fixed while the content
    // scrolls. The padding comes after it, so the 24dp margin scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue)))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo box is 80% of the width, and aspectRatio 3.2 sets its height from that width:
        // 320dp wide gives 100dp tall. The bottom padding lies inside that box, so it shrinks the
        // drawn image to 76dp rather than adding space below it.
        Image(
            painter = painterResource(R.drawable.cis_triple_logo_white),
            contentDescription = "CIS",
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .aspectRatio(3.2f)
                .padding(bottom = 24.dp),
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = CardWhite),
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text("Sign in", color = OnCardPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The info message shows under the title only when the view model sets one.
                state.infoMessage?.let {
                    Text(it, color = WarmSandOnWhite, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                }
                // The value always comes from state.username. Disabling the field while isLoading
                // keeps the credentials from changing during a sign-in attempt.
                OutlinedTextField(
                    value = state.username,
                    onValueChange = viewModel::onUsernameChange,
                    label = { Text("Username") },
                    singleLine = true,
                    enabled = !state.isLoading,
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                )
                // PasswordVisualTransformation only masks what is drawn; state.password still
                // holds the plain text, and the Password keyboard type asks the IME for a password
                // layout.
                OutlinedTextField(
                    value = state.password,
                    onValueChange = viewModel::onPasswordChange,
                    label = { Text("Password") },
                    singleLine = true,
                    enabled = !state.isLoading,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // The error sits between the fields and the button, and it is shown only while
                // errorMessage is non-null.
                state.errorMessage?.let {
                    Text(it, color = ErrorRedOnWhite, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
                }
                // enabled and busy both follow isLoading, so a button showing progress can never
                // be tapped a second time.
                PrimaryButton(
                    "Sign in",
                    onClick = { viewModel.login(onLoginSuccess) },
                    modifier = Modifier.padding(top = 20.dp),
                    enabled = !state.isLoading,
                    busy = state.isLoading,
                )
            }
        }
    }
}
