/*
 * Shows a help icon that opens a modal bottom sheet offering a guided tour, either from the start
 * or from a chosen section. Choosing an option animates the sheet away, then removes it and passes
 * the guide and an optional section id to the controller read from LocalGuideController. If no
 * controller is provided, nothing is drawn. SheetRow lays out each tappable option with a leading
 * slot, and the full-tour row gets an emphasised style.
 */
package uk.co.dorvevan.cis.cis.next.ui.guides

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Places a help icon button that, when a guide controller is provided, lets the user launch the
 * given guide in full or from one of its sections, using tint for the icon colour.
 */
@Composable
fun GuideHelpButton(
    guide: Guide,
    modifier: Modifier = Modifier,
    tint: Color = textOnNavy,
) {
    // With no controller in the composition the function returns before emitting anything, so the
    // button is absent rather than shown but inert.
    val controller = LocalGuideController.current ?: return
    // The sheet is only in the composition while this flag is true, and remember keeps it across
    // recompositions.
    var showSheet by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // A null sectionId means the whole tour. The flag is cleared and the controller started only
    // after the hide animation's job finishes, so the sheet slides away instead of vanishing.
    // invokeOnCompletion also fires if that job is cancelled, so the guide still starts in that
    // case.
    val startGuide: (String?) -> Unit = { sectionId ->
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            showSheet = false
            controller.start(guide, sectionId)
        }
    }

    // Tapping only sets the flag; the sheet appears on the following recomposition.
    IconButton(
        onClick = { showSheet = true },
        modifier = modifier,
    ) {
        // The description is built from the guide title, so a guide titled "Invoices" is announced
        // as "Invoices guide".
        Icon(
            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = "${guide.title} guide",
            tint = tint,
        )
    }

    if (showSheet) {
        // Dismissing by swiping down or tapping outside only clears the flag and starts no guide.
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState,
            containerColor = CardWhite,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Decorative, so the null description keeps accessibility services from
                    // announcing it.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.MenuBook,
                        contentDescription = null,
                        tint = OnCardMuted,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        text = "GUIDED TOUR",
                        color = OnCardMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.5.sp,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
                Text(
                    text = guide.title,
                    color = OnCardPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                    modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
                )

                // Always offer the full tour as the obvious default.
                SheetRow(
                    label = "Start from the beginning",
                    onClick = { startGuide(null) },
                    emphasised = true,
                    leading = {
                        Icon(
                            Icons.Default.PlayArrow,
                            contentDescription = null,
                            tint = WarmSand,
                            modifier = Modifier.size(14.dp),
                        )
                    },
                )
                HorizontalDivider(
                    color = CardBorder,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
                Text(
                    text = "Or jump to a part",
                    color = OnCardMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
                )
                // Numbers are one-based positions in the list, so the third section shows "3", but
                // the section's id, not its index, goes to the controller. With no sections, only
                // the full-tour row offers an action.
                guide.sections.forEachIndexed { index, section ->
                    SheetRow(
                        label = section.title,
                        onClick = { startGuide(section.id) },
                        leading = {
                            Text(
                                text = "${index + 1}",
                                color = OnCardMuted,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one full-width tappable option with a leading element and a label; when emphasised, the
 * row gets a faint WarmSand background and a heavier font weight.
 */
@Composable
private fun SheetRow(
    label: String,
    onClick: () -> Unit,
    emphasised: Boolean = false,
    leading: @Composable () -> Unit,
) {
    // clickable comes before padding, so taps anywhere in the padded row count. The rounded
    // background is transparent unless emphasised, in which case it is WarmSand at 8% alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(
                if (emphasised) WarmSand.copy(alpha = 0.08f) else Color.Transparent,
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Supplied by the caller: a play icon for the full tour or the section number for each
        // part.
        leading()
        Text(
            text = label,
            color = OnCardPrimary,
            fontSize = 15.sp,
            fontWeight = if (emphasised) FontWeight.SemiBold else FontWeight.Medium,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}
