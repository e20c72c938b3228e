/*
 * Draws a progress header for a multi-step form: a step counter, the current step's title and a
 * row of equal-width bar segments. The caller passes a zero-based stepIndex and a stepCount, and
 * the composable keeps no state of its own except one fill animation per segment.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

/**
 * Header that reads "Step 2 of 5", the step's title, and a segmented
 * progress bar with one segment per step.
 *
 * Segments up to and including the active step animate to a full Sand fill;
 * later segments animate back to an empty muted track.
 */
@Composable
fun StepProgressHeader(
    title: String,
    stepIndex: Int,
    stepCount: Int,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The +1 turns the zero-based stepIndex into a count, so index 1 with stepCount 5 reads
        // "Step 2 of 5".
        Text(
            text = "Step ${stepIndex + 1} of $stepCount",
            color = textOnNavyMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 2.dp, bottom = 14.dp),
            color = textOnNavy,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A stepCount of zero or less draws no segments. stepIndex is not clamped: -1 leaves
            // every segment empty, and any value at or past stepCount fills them all.
            for (i in 0 until stepCount) {
                // With stepIndex 2 of 5, segments 0, 1 and 2 target 1f and segments 3 and 4 target
                // 0f.
                val targetFill = if (i <= stepIndex) 1f else 0f
                // Compose keys each call by its position in the loop, so every segment keeps its
                // own animation. When stepIndex changes, a segment tweens over 350 ms from its
                // current fill. On first composition it shows its target at once.
                val animatedFill by animateFloatAsState(
                    targetValue = targetFill,
                    animationSpec = tween(durationMillis = 350),
                    label = "stepFill",
                )
                // weight(1f) gives each segment an equal share of the width left after the 6 dp
                // gaps, and the translucent muted background is the empty track.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(textOnNavyMuted.copy(alpha = 0.25f)),
                ) {
                    // fillMaxWidth(animatedFill) sizes the sand fill as a fraction of its track:
                    // 0f gives zero width and 0.5f partway through a tween covers half.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(animatedFill)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(WarmSand),
                    ) {}
                }
            }
        }
    }
}
