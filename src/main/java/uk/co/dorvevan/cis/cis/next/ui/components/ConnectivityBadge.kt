/*
 * Renders the manual offline switch in two places: a badge that shows one of three states and
 * handles taps, and a banner that appears only during manual offline mode. Neither composable
 * stores the offline flags; the caller passes `isOffline`, `isManualOffline` and callbacks, so one
 * caller-owned manual flag drives both. The badge's only local state is whether its confirmation
 * dialog is open.
 */
package uk.co.dorvevan.cis.cis.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.Ecru
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Sync/connectivity badge that also toggles manual offline mode.
 *
 *  - While online, tapping the badge asks for confirmation and then
 *    enables manual offline mode via [onToggleManual].
 *  - While already in manual offline mode, tapping resumes sync directly,
 *    without confirmation.
 *  - While offline for any other reason, tapping does nothing.
 */
@Composable
fun ConnectivityBadge(
    isOffline: Boolean,
    isManualOffline: Boolean,
    onToggleManual: () -> Unit
) {
    // Set to true only by a tap while online, and cleared by dismiss, Cancel or confirm. It uses
    // `remember` rather than `rememberSaveable`, so an open dialog closes on a configuration
    // change.
    var confirmEnable by remember { mutableStateOf(false) }

    // The outer end padding comes before `background`, so that gap stays unpainted.
    // `minimumInteractiveComponentSize` comes before `clickable` to enlarge the touch target, and
    // the trailing padding sits inside the clickable area.
    Row(
        Modifier.padding(end = 4.dp)
            .minimumInteractiveComponentSize()
            .background(WarmSand, RoundedCornerShape(20.dp))
            .clickable {
                // The manual check comes first because `isOffline` can also be true in manual
                // mode. With manual=true and offline=true the callback runs. With manual=false and
                // offline=true neither branch runs.
                if (isManualOffline) {
                    // Resuming sync needs no confirmation.
                    onToggleManual()
                } else if (!isOffline) {
                    // The prompt is only for the "online → offline" flip.
                    confirmEnable = true
                }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This uses the same precedence as the label below (manual, then offline, then online), so
        // the icon and text always agree.
        val icon = when {
            isManualOffline -> Icons.Filled.PauseCircle
            isOffline -> Icons.Filled.CloudOff
            else -> Icons.Filled.CloudDone
        }
        // The content description is null because the text label next to it already names the
        // state.
        Icon(icon, null, Modifier.padding(end = 6.dp), tint = DeepBlue)
        Text(
            text = when {
                isManualOffline -> "Offline (manual)"
                isOffline -> "Offline"
                else -> "Online"
            },
            color = DeepBlue,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // The dialog shows as its own window over the screen while the flag is true. Confirm clears
    // the flag before calling `onToggleManual`, so the dialog closes even if the callback changes
    // state.
    if (confirmEnable) {
        AlertDialog(
            onDismissRequest = { confirmEnable = false },
            title = { Text("Go offline manually?") },
            text = {
                Text(
                    "Nothing you (or anyone else) logs or moves will be " +
                        "sent to the server until you turn this off again " +
                        "— visits and movements stay on this device in " +
                        "the meantime. Your last known location, zones, " +
                        "and charging hub info currently on screen will " +
                        "stay as they are."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmEnable = false
                    onToggleManual()
                }) { Text("Go offline") }
            },
            dismissButton = {
                TextButton(onClick = { confirmEnable = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Banner shown while manual offline mode is active, with a button to
 * resume sync. Renders nothing otherwise.
 */
@Composable
fun ManualOfflineBanner(
    isManualOffline: Boolean,
    onResume: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early emits nothing, so callers can place the banner unconditionally.
    if (!isManualOffline) return
    // Padding before `background` insets the tinted box from the screen edges. Inner padding is
    // 14dp at the start but 4dp elsewhere, which keeps the Resume button close to the right edge.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .background(Ecru, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.PauseCircle, null,
            Modifier.padding(end = 8.dp), tint = DeepBlue
        )
        // `weight(1f)` gives the text the remaining width, so it wraps and keeps the button at the
        // end.
        Text(
            "Sync paused by you — nothing is being sent to the server.",
            modifier = Modifier.weight(1f),
            color = DeepBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
        )
        // `onResume` is passed straight through with no confirmation, just as the badge resumes
        // sync.
        TextButton(onClick = onResume) { Text("Resume", color = DeepBlue, fontWeight = FontWeight.Bold) }
    }
}
