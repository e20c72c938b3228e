package uk.co.dorvevan.cis.cis.next.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Dark scheme: deep-blue background with white card surfaces and a warm-sand primary
// accent. Roles not listed keep Material3's dark defaults.
private val CisPatrolColorScheme = darkColorScheme(
    primary = WarmSand,
    onPrimary = DeepBlue,
    primaryContainer = Ecru,
    onPrimaryContainer = DeepBlue,
    secondary = CardWhite,
    onSecondary = OnCardPrimary,
    background = DeepBlue,
    onBackground = textOnNavy,
    surface = CardWhite,
    onSurface = OnCardPrimary,
    surfaceVariant = CardWhite,
    onSurfaceVariant = OnCardMuted, // Tertiary card text / placeholder / quiet chevrons.
    error = errorRed,
    onError = textOnNavy,
    surfaceContainer = CardWhite,
    surfaceContainerHigh = CardWhite,
    surfaceContainerHighest = CardWhite,
    surfaceContainerLow = CardWhite,
    surfaceContainerLowest = CardWhite,
)

/**
 * No light scheme is chosen, so content is always dark-themed whatever the system light/dark
 * setting.
 */
@Composable
fun CisPatrolTheme(content: @Composable () -> Unit) {
    // Shapes are not passed, so they stay at MaterialTheme's default while colours and typography
    // are overridden.
    MaterialTheme(
        colorScheme = CisPatrolColorScheme,
        typography = CisPatrolTypography,
        content = content,
    )
}
