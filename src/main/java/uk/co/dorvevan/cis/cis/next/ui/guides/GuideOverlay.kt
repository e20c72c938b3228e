package uk.co.dorvevan.cis.cis.next.ui.guides

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uk.co.dorvevan.cis.cis.next.R
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import kotlin.math.roundToInt

// Pan-to-anchor polling budget: wait this long (in 100 ms steps) for a step's
// anchor to be collected. If it never appears, the step is `optional` (skipped
// silently) or fatal (guide dismissed with a Toast).
private const val ANCHOR_WAIT_MS = 1_500L
/**
 * The wait budget allows up to 15 polls of 100 ms before the step counts as unresolved.
 */
private const val ANCHOR_POLL_MS = 100L

// A translucent black wash over everything outside the cutout.
private val ScrimColor = Color(0xFF000000).copy(alpha = 0.62f)

/**
 * The guide overlay: a pass through `guide`'s steps.
 *
 * Renders a scrim over the whole root, "cuts out" a rectangle around the
 * current step's anchor (with 6.dp padding on every side), draws a warm-sand
 * outline around that rectangle, and mounts [GuidePopover] near the cutout.
 *
 * Taps on the scrim call [GuideController.dismiss]; the popover's own
 * `pointerInput` keeps taps on the card from reaching the scrim, and its
 * [androidx.compose.material3.IconButton]/[androidx.compose.material3.TextButton]/
 * [androidx.compose.material3.Button] controls are plain `onClick`-wired.
 */
@Composable
fun GuideOverlay(
    controller: GuideController,
    anchors: GuideAnchorRegistry,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn and no back handler is registered while no guide is active or no step is
    // current.
    val guide = controller.activeGuide ?: return   // no-op when nothing to play
    val step = controller.currentStep ?: return
    val context = LocalContext.current

    // Keyed on session and step so a restarted guide or a new step re-polls
    // with a fresh deadline.
    val stepKey = controller.session to controller.stepIndex

    // Set once the anchor has reported visible bounds for the current key;
    // until then no cutout is drawn, so bounds left over from a previous step
    // are never used.
    var resolvedStepKey by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // While the overlay is shown, the system back gesture ends the guide rather than reaching the
    // screen beneath.
    BackHandler(onBack = controller::dismiss)

    // Pan to the anchor, then poll briefly until it reports non-empty bounds.
    LaunchedEffect(stepKey) {
        // Clearing this first hides the previous step's cutout and popover while the new anchor is
        // being panned to.
        resolvedStepKey = null
        anchors.bringIntoView(step.targetKey)
        // The deadline starts only once bringIntoView has returned.
        val deadline = System.currentTimeMillis() + ANCHOR_WAIT_MS
        var found = false
        while (System.currentTimeMillis() < deadline) {
            val rect = anchors.bounds[step.targetKey]
            // Zero-width or zero-height bounds count as not yet laid out, so a collapsed anchor
            // keeps the loop polling.
            if (rect != null && rect.width > 0f && rect.height > 0f) {
                found = true
                break
            }
            delay(ANCHOR_POLL_MS)
        }

        if (found) {
            resolvedStepKey = stepKey
        } else {
            // Couldn't place the cutout: optional steps are skipped, anything
            // else stops the guide.
            if (step.optional) {
                controller.skipCurrentSection()
            } else {
                Toast.makeText(
                    context,
                    "That part of the guide isn't on screen right now.",
                    Toast.LENGTH_SHORT,
                ).show()
                controller.dismiss()
            }
        }
    }

    // Anchor bounds are in root coordinates; track the overlay's own root
    // position to convert them to overlay-local ones.
    val density = LocalDensity.current
    var overlayOrigin by remember { mutableStateOf(Offset.Zero) }

    // Both gates must hold. Bounds must belong to the current key, and if the anchor later
    // collapses to empty, the cutout and popover disappear.
    val target = anchors.bounds[step.targetKey]?.takeIf {
        resolvedStepKey == stepKey && it.width > 0f && it.height > 0f
    }

    // At density 2 this is 12 px, so a 100×40 px anchor gets a 124×64 px cutout.
    val popoverCutoutAllowance = with(density) { 6.dp.toPx() }
    // Anchor bounds are in root coordinates. With the overlay at (0, 24) in root, an anchor top of
    // 100 becomes 76 here.
    val cutout = target?.translate(-overlayOrigin)?.run {
        Rect(
            left - popoverCutoutAllowance,
            top - popoverCutoutAllowance,
            right + popoverCutoutAllowance,
            bottom + popoverCutoutAllowance,
        )
    }

    Box(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { overlayOrigin = it.positionInRoot() }
            .pointerInput(stepKey) {
                detectTapGestures { controller.dismiss() }
            },
    ) {
        // Composite offscreen so `BlendMode.Clear` punches a hole in the scrim
        // layer only, leaving the content beneath visible.
        Canvas(Modifier
            .fillMaxSize()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
            // The scrim must be drawn before the Clear rect, because Clear only erases what is
            // already in the offscreen layer.
            drawRect(ScrimColor)
            cutout?.let {
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = it.topLeft,
                    size = it.size,
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    blendMode = BlendMode.Clear,
                )
            }
        }
        // The outline uses a separate Canvas without offscreen compositing, so the Clear blend
        // never erases it. The popover is shown only once a cutout exists.
        cutout?.let { sized ->
            Canvas(Modifier.fillMaxSize()) {
                drawRoundRect(
                    color = WarmSand,
                    topLeft = sized.topLeft,
                    size = sized.size,
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
            GuidePopover(guide, step, controller, sized)
        }
    }
}

/**
 * The floating callout itself — a [Card] on `CardWhite`, placed adjacent to
 * [highlight] by a custom layout modifier: below it by default, above it if
 * that would run off the bottom of the overlay, horizontally centered on the
 * cutout and clamped to 16.dp screen-edge insets either way. Its
 * [pointerInput] consumes taps on the card so they never reach the scrim
 * behind it.
 */
@Composable
private fun GuidePopover(
    guide: Guide,
    step: GuideStep,
    controller: GuideController,
    highlight: Rect,
) {
    // This only swaps the primary button's label. The same nextStep handler runs on every step.
    val isLast = controller.stepIndex == guide.steps.size - 1

    Card(
        modifier = Modifier
            // Placed at measure time, when both the popover's own size and the
            // available space are known.
            .layout { measurable, constraints ->
                val inset = 16.dp.roundToPx()
                val gap = 12.dp.roundToPx()

                val screenWidth = constraints.maxWidth
                // Width is capped at 360.dp and floored at 0. For example, at density 1 on a 400
                // px wide overlay, 400 − 32 = 368, which is capped to 360.
                val usableWidth = (screenWidth - inset * 2).coerceAtMost(360.dp.roundToPx()).coerceAtLeast(0)
                val screenHeight = constraints.maxHeight
                val usableHeight = (screenHeight - inset * 2).coerceAtLeast(0)
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = 0, maxWidth = usableWidth,
                        minHeight = 0, maxHeight = usableHeight,
                    )
                )
                // The popover goes below the cutout if it fits, above it if that stays clear of
                // the top inset, and otherwise it is pinned to the bottom inset. At density 1,
                // with cutout bottom 700 and top 650, a 200 px popover and an 800 px overlay: 712
                // + 200 + 16 = 928 > 800, so above is tried: 650 − 12 − 200 = 438.
                val y = (highlight.bottom + gap).roundToInt().let { i ->
                    if (i + placeable.height + inset <= constraints.maxHeight) i
                    else (highlight.top - gap - placeable.height).roundToInt().takeIf { it >= inset }
                        ?: (constraints.maxHeight - placeable.height - inset).coerceAtLeast(0)
                }
                // Flooring at inset keeps the range non-empty, since coerceIn throws when max <
                // min. This matters when the popover is wider than the overlay minus both insets.
                val maxX = (constraints.maxWidth - placeable.width - inset).coerceAtLeast(inset)
                // The popover is centred on the cutout and then clamped. A cutout centred at x =
                // 20 with a 300 px popover gives −130, which becomes 16.
                val x = (highlight.center.x - placeable.width / 2f).roundToInt().coerceIn(inset..maxX)

                // The reported size is the whole overlay, so x and y are overlay-local. The
                // tap-consuming pointerInput comes after this modifier, so it covers only the
                // card, and taps elsewhere still reach the scrim.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(x, y)
                }
            }
            .pointerInput(Unit) { detectTapGestures { /* consume — keep taps off the scrim */ } },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 12.dp, bottom = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "STEP ${controller.stepIndex + 1} OF ${guide.steps.size}",
                    modifier = Modifier.weight(1f),
                    color = WarmSand,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
                // Close and Skip both dismiss the whole guide; neither advances to the next step.
                IconButton(
                    onClick = controller::dismiss,
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = stringResource(R.string.guide_close),
                        tint = OnCardMuted,
                    )
                }
            }

            Text(
                text = step.title,
                modifier = Modifier.padding(end = 8.dp),
                color = OnCardPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = step.description,
                modifier = Modifier.padding(top = 6.dp, end = 8.dp),
                color = OnCardMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            // Progress counts the current step as reached. Step index 2 of 5 gives 3 / 5 = 0.6.
            LinearProgressIndicator(
                progress = { (controller.stepIndex + 1f) / guide.steps.size },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp, end = 8.dp)
                    .height(4.dp),
                color = WarmSand,
                trackColor = CardBorder,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = controller::dismiss,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) {
                    Text(
                        stringResource(R.string.guide_skip),
                        color = OnCardMuted.copy(alpha = 0.4f),
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Back is only offered after the first step, so previousStep is never triggered
                // from index 0 by this popover.
                if (controller.stepIndex > 0) {
                    OutlinedButton(
                        onClick = controller::previousStep,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = OnCardPrimary),
                        border = BorderStroke(1.dp, CardBorder),
                        contentPadding = PaddingValues(horizontal = 14.dp),
                    ) {
                        Text(stringResource(R.string.guide_back), fontSize = 13.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                Button(
                    onClick = controller::nextStep,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                    contentPadding = PaddingValues(horizontal = 18.dp),
                ) {
                    Text(
                        stringResource(if (isLast) R.string.guide_finish else R.string.guide_next),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
