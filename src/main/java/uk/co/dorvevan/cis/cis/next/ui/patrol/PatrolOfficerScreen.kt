/*
 * Shows the patrol start form, where the user picks a site and an officer from bottom-sheet
 * pickers, enters a PIN and confirms. All form data lives in PatrolOfficerViewModel's uiState. The
 * screen renders it and passes each edit, selection, officer search query and confirm tap back to
 * the view model. Only the two flags that say which picker sheet is open are held here.
 * PickerField is the shared tappable box for the two pickers, showing either the chosen name or a
 * muted placeholder.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.forms.components.SearchablePickerSheet
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideHelpButton
import uk.co.dorvevan.cis.cis.next.ui.guides.content.HomeGuides
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import uk.co.dorvevan.cis.cis.next.ui.theme.Ecru
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.ErrorRedOnWhite

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatrolOfficerScreen(
    sessionManager: SessionManager,
    onBack: () -> Unit,
    onConfirmed: (PatrolSession) -> Unit,
) {
    // viewModel() uses the factory only when this owner has no PatrolOfficerViewModel yet. Later
    // recompositions get the same instance, so a different sessionManager passed in afterwards
    // does not reach it.
    val vm: PatrolOfficerViewModel = viewModel(factory = PatrolOfficerViewModel.Factory(sessionManager))
    // Each new uiState value triggers a recomposition, and every state.* read below reflects the
    // latest value.
    val state by vm.uiState.collectAsState()
    // Each flag is set by a tap on its PickerField and cleared on select or dismiss. Its sheet is
    // composed only while the flag is true, so clearing it removes the sheet.
    var siteSheet by remember { mutableStateOf(false) }
    var officerSheet by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue)))
    ) {
        // The 240dp circle is pushed 70dp past the top and right edges, so part of it is clipped
        // off screen. It is purely decorative and draws behind the Column that follows.
        Box(
            Modifier
                .size(240.dp)
                .align(Alignment.TopEnd)
                .offset(x = 70.dp, y = (-70).dp)
                .background(WarmSand.copy(alpha = 0.12f), CircleShape)
        )
        // The vertical scroll keeps the card and the Back button reachable on short screens, or
        // when the soft keyboard takes space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 48.dp, bottom = 28.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(Brush.linearGradient(listOf(WarmSand, Ecru)), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Shield, contentDescription = null, modifier = Modifier.size(28.dp), tint = DeepBlue)
                }
                Text(
                    text = "Start a Patrol",
                    color = textOnNavy,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 16.dp),
                )
                Text(
                    text = "Select your site, then verify it's you with your PIN",
                    color = textOnNavyMuted,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = CardWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A null selection becomes an empty string through orEmpty, which PickerField
                    // then replaces with the placeholder text. Tapping only opens the sheet; the
                    // selection itself changes in vm.selectSite.
                    PickerField("Site", state.selectedSite?.name.orEmpty(), "Select site", { siteSheet = true }, Modifier.guideAnchor("patrolstart.site"))
                    PickerField("Officer", state.selectedOfficer?.name.orEmpty(), "Select officer", { officerSheet = true }, Modifier.guideAnchor("patrolstart.officer"))

                    Column(modifier = Modifier.guideAnchor("patrolstart.pin"), horizontalAlignment = Alignment.Start) {
                        Text("PIN", color = OnCardMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
                        // The field shows only state.pin, so whatever updatePin keeps is what
                        // appears. NumberPassword only picks the soft keyboard and does not limit
                        // the characters that can be typed or pasted.
                        OutlinedTextField(
                            value = state.pin,
                            onValueChange = { vm.updatePin(it) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Enter PIN") },
                            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = OnCardPrimary,
                                unfocusedTextColor = OnCardPrimary,
                                focusedBorderColor = WarmSand,
                                unfocusedBorderColor = CardBorder,
                                focusedLeadingIconColor = WarmSand,
                                unfocusedLeadingIconColor = OnCardMuted,
                            ),
                        )
                    }

                    // The error line takes space only while errorMessage is non-null. When it is
                    // set or cleared is decided inside the view model.
                    state.errorMessage?.let {
                        Text(it, color = ErrorRedOnWhite, fontSize = 13.sp)
                    }

                    // onConfirmed is handed to the view model rather than called here, so
                    // navigation forward happens only if confirm calls it with a PatrolSession.
                    // While isLoading is true the button is disabled and shows a spinner, so
                    // repeated taps cannot start a second confirm.
                    Button(
                        onClick = { vm.confirm(onConfirmed) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .guideAnchor("patrolstart.confirm"),
                        enabled = !state.isLoading,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                    ) {
                        if (state.isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = DeepBlue, strokeWidth = 2.dp)
                        } else {
                            Text("Confirm")
                        }
                    }
                }
            }

            // Back only calls onBack. Nothing here clears the selections or the PIN held in the
            // view model.
            TextButton(onClick = onBack, modifier = Modifier.padding(top = 16.dp)) { Text("Back") }
            Box(Modifier.height(32.dp))
        }

        // Placed after the Column inside the same Box, the help button draws on top of the
        // scrolling content, pinned to the top-right corner.
        GuideHelpButton(
            guide = HomeGuides.PATROL_START,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp),
            tint = textOnNavyMuted,
        )
    }

    // The sheets sit outside the gradient Box, so their presence does not affect the layout above.
    // rememberModalBottomSheetState is called inside the if block, so each opening starts with a
    // fresh sheet state.
    if (siteSheet) {
        SearchablePickerSheet(
            title = "Select site",
            items = state.sites,
            sheetState = rememberModalBottomSheetState(),
            onSelect = { vm.selectSite(it); siteSheet = false },
            onDismiss = { siteSheet = false },
        )
    }
    // Unlike the site sheet, filtering is turned off here and every query is forwarded to the view
    // model. The items therefore come from whatever state.officers holds after
    // onOfficerSearchQueryChanged, and officerPinMatches is supplied as extraMatches alongside
    // them.
    if (officerSheet) {
        SearchablePickerSheet(
            title = "Select officer",
            items = state.officers,
            sheetState = rememberModalBottomSheetState(),
            onSelect = { vm.selectOfficer(it); officerSheet = false },
            onDismiss = { officerSheet = false },
            filterLocally = false,
            onQueryChange = { vm.onOfficerSearchQueryChanged(it) },
            extraMatches = state.officerPinMatches,
        )
    }
}

/**
 * A label above a bordered, rounded box that calls onClick when tapped. Modifier goes on the outer
 * Column, so a guide anchor covers both the label and the box.
 */
@Composable
private fun PickerField(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Text(label, color = OnCardMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // ifBlank treats empty and whitespace-only values alike. For example, a value of "" or
            // "  " shows "Select site" in the muted colour, while "North Gate" shows as-is in the
            // primary colour.
            Text(
                text = value.ifBlank { placeholder },
                color = if (value.isBlank()) OnCardMuted else OnCardPrimary,
                fontSize = 16.sp,
            )
        }
    }
}
