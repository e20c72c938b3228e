/*
 * Hosts the Compose UI and turns incoming intents into shared state. On creation it copies the
 * widget target and duty occurrence id extras into observable state and keeps the splash screen up
 * until the start destination is resolved. It then asks for notification permission each time that
 * destination changes. While resumed it claims NFC foreground dispatch, so tag intents come back
 * to this same instance through onNewIntent. That method passes the tag to NfcTagBus and updates
 * both states.
 */
package uk.co.dorvevan.cis.cis.next

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.nfc.NfcTagBus
import uk.co.dorvevan.cis.cis.next.ui.theme.CisPatrolTheme
import uk.co.dorvevan.cis.cis.next.widgets.EXTRA_WIDGET_TARGET

class MainActivity : ComponentActivity() {
    lateinit var sessionManager: SessionManager
    private val nfcAdapter: NfcAdapter? by lazy { NfcAdapter.getDefaultAdapter(this) }
    /**
     * Passed to AppContent, which observes it; later intents overwrite it only when they carry the
     * extra.
     */
    val widgetTargetState = mutableStateOf<String?>(null)
    val occurrenceIdState = mutableStateOf<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be called BEFORE super.onCreate() / setContent() so the
        // system-installed splash screen is displayed during loading.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        widgetTargetState.value = intent.getStringExtra(EXTRA_WIDGET_TARGET)
        // The -1 default marks a missing extra, and takeIf keeps only ids of 0 or more, so a
        // missing extra gives null.
        occurrenceIdState.value = intent.getLongExtra("patrol_duty_occurrence_id", -1L).takeIf { it >= 0 }

        sessionManager = SessionManager(applicationContext)

        // Keep the system splash on screen until we know which start
        // destination to show (checked in LaunchedEffect below).
        var sessionChecked = false
        // The splash stays up while this returns true; only the first LaunchedEffect flips the
        // flag.
        splashScreen.setKeepOnScreenCondition { !sessionChecked }

        val notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { /* result is ignored */ }

        setContent {
            val startDestination = remember { mutableStateOf<String?>(null) }

            LaunchedEffect(Unit) {
                resolveStartDestination(this@MainActivity, startDestination)
                // Set only after resolveStartDestination returns, so the splash never hides before
                // a destination is known.
                sessionChecked = true
            }

            // Re-runs whenever the start destination changes.
            LaunchedEffect(startDestination.value) {
                requestNotificationPermission(
                    this@MainActivity,
                    notificationPermissionLauncher,
                    startDestination,
                )
            }

            CisPatrolTheme {
                AppContent(startDestination, this@MainActivity, widgetTargetState, occurrenceIdState)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // runCatching swallows any renewal failure, so a failed renewal leaves the activity
        // running.
        lifecycleScope.launch { runCatching { sessionManager.renewIfNeeded() } }
    }

    // region NFC foreground dispatch

    override fun onResume() {
        super.onResume()
        val adapter = nfcAdapter ?: return
        // SINGLE_TOP sends the tag intent to onNewIntent of the running instance instead of
        // stacking a new activity.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            // Before API 31 a pending intent is mutable unless flagged immutable, and the tag
            // extras are filled in on delivery.
            0
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags)
        val filters = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED).also { it.addDataType("*/*") })
        // Each inner array must match in full, and a tag matches if any inner array does, so
        // either NfcA or NfcB qualifies.
        val techLists = arrayOf(
            arrayOf(NfcA::class.java.name),
            arrayOf(NfcB::class.java.name),
        )
        adapter.enableForegroundDispatch(this, pendingIntent, filters, techLists)
    }

    override fun onPause() {
        super.onPause()
        // Undoes the enable in onResume, so dispatch is only active while this activity is in the
        // foreground.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNfcIntent(intent)
        // Only a present extra replaces the state, so an NFC-only intent keeps the earlier widget
        // target.
        intent.getStringExtra(EXTRA_WIDGET_TARGET)?.let { widgetTargetState.value = it }
        intent.getLongExtra("patrol_duty_occurrence_id", -1L)
            .takeIf { it >= 0 }?.let { occurrenceIdState.value = it }
    }

    private fun handleNfcIntent(intent: Intent) {
        // Intents with no action are skipped before any tag lookup.
        intent.action ?: return
        val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        }
        if (tag != null) NfcTagBus.emit(tag)
    }

    // endregion
}
