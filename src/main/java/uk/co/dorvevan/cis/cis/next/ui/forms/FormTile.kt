/*
 * Data class bundling one tile's title, subtitle, icon, enabled flag, anchor string and click
 * callback.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms

import androidx.compose.ui.graphics.vector.ImageVector

internal data class FormTile(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val enabled: Boolean,
    val anchor: String,
    val onClick: () -> Unit
)
