/*
 * Renders a circular SOS button whose state moves through the SosPhase values IDLE, HOLDING and
 * ACTIVATED, all held in remembered Compose state inside SosButton. A press handler runs a
 * coroutine that checks wall-clock time about every 16 ms and turns elapsed time into a 0..1
 * progress and a whole-second countdown. That progress drives both the button's size and the ring
 * indicator. The same loop starts a looping vibration partway through and switches to ACTIVATED at
 * the end, while the press handler resets state if the finger lifts earlier. SosHintBubble shows
 * the text for each phase, and two Vibrator helpers cover the older and newer platform APIs.
 */
package uk.co.dorvevan.cis.cis.next.ui.sos

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.ceil
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary

private const val HOLD_DURATION_MS = 5_000L
private const val VIBRATE_AT_MS = 2_000L
/**
 * Keep this equal to HOLD_DURATION_MS in whole seconds, so the reset value matches the countdown
 * at elapsed 0, where ceil(5000 / 1000) = 5.
 */
private const val HOLD_SECONDS = 5
private val BASE_SIZE: Dp = 56.dp
/**
 * At full progress the button is 56 + 22 = 78 dp and the ring is 90 dp.
 */
private val GROWTH: Dp = 22.dp
private val RING_PADDING: Dp = 12.dp

// ─────────────────────────────────────────────────────────────────────────────
// Composable
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Emergency SOS button.
 *
 * Hold for 5 seconds → activation.
 * - While held, the ring fills, the button grows and a countdown is shown;
 *   at the 2-second mark an urgent continuous vibration starts.
 * - Releasing before 5 seconds cancels activation and resets the button.
 * - Once activated the button stays activated until the user taps it to dismiss.
 */
@Composable
fun SosButton(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the context, so the service lookup runs again only when the context changes.
    val vibrator = remember(context) { context.getVibrator() }

    var phase by remember { mutableStateOf(SosPhase.IDLE) }
    var progress by remember { mutableFloatStateOf(0f) }
    var secondsRemaining by remember { mutableIntStateOf(HOLD_SECONDS) }

    // The waveform repeats until it is cancelled, so leaving the composition must stop it, or the
    // buzz would outlive the button.
    DisposableEffect(vibrator) { onDispose { vibrator.cancel() } }

    // Dp times Float scales linearly. For example, progress 0.46 gives 56 + 22 × 0.46 = 66.12 dp.
    val buttonSize = BASE_SIZE + (GROWTH * progress)
    val ringSize = buttonSize + RING_PADDING

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(ringSize)
                .pointerInput(Unit) {
                    detectTapGestures(
                        onPress = {
                            if (phase == SosPhase.ACTIVATED) {
                                // A press while activated only dismisses, and the state is reset
                                // at touch-down.
                                phase = SosPhase.IDLE
                                progress = 0f
                                secondsRemaining = HOLD_SECONDS
                                // Waits for the finger to lift, so the dismissing press ends here
                                // and never starts a new hold.
                                tryAwaitRelease()
                                return@detectTapGestures
                            }

                            phase = SosPhase.HOLDING
                            val startTime = System.currentTimeMillis()
                            var vibrating = false

                            coroutineScope {
                                val timerJob = launch {
                                    while (isActive) {
                                        val elapsed = System.currentTimeMillis() - startTime
                                        // At elapsed 2300 ms, progress is 0.46 and the countdown
                                        // is ceil(2700 / 1000) = 3.
                                        progress = (elapsed / HOLD_DURATION_MS.toFloat())
                                            .coerceIn(0f, 1f)
                                        secondsRemaining =
                                            ceil(
                                                (HOLD_DURATION_MS - elapsed)
                                                    .coerceAtLeast(0L) / 1_000f
                                            ).toInt()

                                        // The flag makes sure the buzz is started only once per
                                        // hold.
                                        if (!vibrating && elapsed >= VIBRATE_AT_MS) {
                                            vibrator.startUrgentBuzz()
                                            vibrating = true
                                        }

                                        // Activation happens while the finger is still down. The
                                        // loop then ends, but the code below still waits for the
                                        // lift.
                                        if (elapsed >= HOLD_DURATION_MS) {
                                            vibrator.cancel()
                                            progress = 1f
                                            phase = SosPhase.ACTIVATED
                                            break
                                        }
                                        delay(16L)
                                    }
                                }
                                tryAwaitRelease()
                                timerJob.cancel()
                                // Needed on an early release because the waveform loops and never
                                // stops by itself.
                                vibrator.cancel()

                                // Reset only if the hold ended before activation. After activation
                                // the phase is ACTIVATED, so the state persists past the lift.
                                if (phase == SosPhase.HOLDING) {
                                    phase = SosPhase.IDLE
                                    progress = 0f
                                    secondsRemaining = HOLD_SECONDS
                                }
                            }
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // The lambda reads progress during drawing, so the ring follows each update from the
            // timer loop.
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.size(ringSize),
                color = CardWhite,
                strokeWidth = 3.dp,
                trackColor = Color.Transparent
            )
            Box(
                modifier = Modifier
                    .size(buttonSize)
                    .clip(CircleShape)
                    .background(if (phase == SosPhase.ACTIVATED) OnCardPrimary else errorRed),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "SOS",
                    color = CardWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Shown only while HOLDING or ACTIVATED, with a fade in each direction.
        AnimatedVisibility(
            visible = phase != SosPhase.IDLE,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            SosHintBubble(phase, secondsRemaining, Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * Builds the rounded label under the button. In HOLDING it shows the countdown with a cancel hint,
 * in ACTIVATED a dismiss hint, and in IDLE it emits no content inside the padded box.
 */
@Composable
private fun SosHintBubble(
    phase: SosPhase,
    secondsRemaining: Int,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(
                OnCardPrimary.copy(alpha = 0.92f),
                RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        when (phase) {
            SosPhase.HOLDING -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "$secondsRemaining",
                    color = CardWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "Release to cancel",
                    color = CardWhite,
                    fontSize = 12.sp
                )
            }

            SosPhase.ACTIVATED -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "SOS Activated",
                    color = errorRed,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Tap to dismiss",
                    color = CardWhite,
                    fontSize = 12.sp
                )
            }

            SosPhase.IDLE -> Unit
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Vibration helpers
// ─────────────────────────────────────────────────────────────────────────────

private fun Context.getVibrator(): Vibrator =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
        // The pre-S service constant is deprecated, but it is the only path on older releases.
        @Suppress("DEPRECATION")
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

/**
 * Covers the deprecated vibrate(long[], int) overload used on releases before O.
 */
@Suppress("DEPRECATION")
private fun Vibrator.startUrgentBuzz() {
    // The timings are a 0 ms delay, 350 ms on and 150 ms off, in milliseconds.
    val pattern = longArrayOf(0, 350, 150)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A repeat index of 0 loops the whole pattern from its start until cancel() is called.
        vibrate(VibrationEffect.createWaveform(pattern, 0))
    } else {
        vibrate(pattern, 0)
    }
}
