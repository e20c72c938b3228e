package uk.co.dorvevan.cis.cis.next

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import uk.co.dorvevan.cis.cis.next.navigation.AppNavHost
import uk.co.dorvevan.cis.cis.next.navigation.ROUTE_LOGIN
import uk.co.dorvevan.cis.cis.next.navigation.ROUTE_MAIN_MENU

/** Home when a stored session is still valid (it is restored), else Login. */
suspend fun resolveStartDestination(activity: MainActivity, startDestination: MutableState<String?>) {
    val restored = runCatching { activity.sessionManager.restoreSession() }.getOrNull()
    startDestination.value = if (restored != null) ROUTE_MAIN_MENU else ROUTE_LOGIN
}

/** Once the start is known, asks for the notification permission on API 33+ if not yet granted. */
fun requestNotificationPermission(
    activity: MainActivity,
    launcher: ActivityResultLauncher<String>,
    startDestination: MutableState<String?>,
) {
    if (startDestination.value == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/** The app's screens once the start destination is known; nothing before. */
@Composable
fun AppContent(
    startDestination: MutableState<String?>,
    activity: MainActivity,
    widgetTargetState: MutableState<String?>,
    occurrenceIdState: MutableState<Long?>,
) {
    val destination = startDestination.value ?: return
    AppNavHost(
        sessionManager = activity.sessionManager,
        startDestination = destination,
        pendingWidgetTarget = widgetTargetState.value,
        pendingOccurrenceId = occurrenceIdState.value,
        onWidgetTargetConsumed = {
            widgetTargetState.value = null
            occurrenceIdState.value = null
        },
    )
}
