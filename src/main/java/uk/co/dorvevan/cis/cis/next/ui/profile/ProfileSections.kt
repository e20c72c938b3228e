/*
 * Draws a top-aligned, start-aligned column of three nested settings rows on the profile screen,
 * for patrol uploads, the error log and the audit log. Each row's tap runs the matching callback
 * passed in by the caller.
 */
package uk.co.dorvevan.cis.cis.next.ui.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from inside an animated-visibility
 * content block.
 */
@Composable
fun AnimatedVisibilityScope.ProfileSections(
    onOpenPendingUploads: () -> Unit,
    onOpenErrorLog: () -> Unit,
    onOpenAuditLog: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every row shares the WarmSand tint, and each row has its own anchor string.
        NestedSettingsRow("Patrol Uploads", Icons.Filled.CloudUpload, onOpenPendingUploads, subtitle = "View sync status", tint = WarmSand, anchor = "profile.patrol-uploads")
        NestedSettingsRow("Error Log", Icons.Filled.ErrorOutline, onOpenErrorLog, subtitle = "Errors captured on this device", tint = WarmSand, anchor = "profile.error-log")
        NestedSettingsRow("Audit Log", Icons.AutoMirrored.Filled.FactCheck, onOpenAuditLog, subtitle = "Points added from this device", tint = WarmSand, anchor = "profile.audit-log")
    }
}
