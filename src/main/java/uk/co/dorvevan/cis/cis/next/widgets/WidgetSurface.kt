package uk.co.dorvevan.cis.cis.next.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding

/** The widgets' shared frame: the theme's surface, rounded and padded, as PendingSyncStatusWidget draws its own. */
@Composable
fun WidgetSurface(
    modifier: GlanceModifier = GlanceModifier,
    content: @Composable () -> Unit,
) {
    GlanceTheme {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(GlanceTheme.colors.surface)
                .cornerRadius(16.dp)
                .padding(12.dp),
        ) { content() }
    }
}

/** Why a widget has no data to draw. */
sealed interface WidgetLoadError {
    object NotSignedIn : WidgetLoadError
    object Network : WidgetLoadError
    object Unknown : WidgetLoadError
}
