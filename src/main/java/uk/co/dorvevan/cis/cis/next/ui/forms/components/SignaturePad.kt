/*
 * Draws a freehand signature on a white, rounded, bordered canvas and feeds drag gestures into a
 * shared SignaturePadState. Each size change writes the canvas pixel size into the state, so a
 * later export can match the on-screen dimensions. A drag start opens a new stroke, and each later
 * drag event extends the newest one. Drawing reads the state's tick so that Compose redraws after
 * every stroke change, because the path list itself is not observable.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue

/**
 * The remember call keeps one state instance across recompositions, so strokes survive them.
 */
@Composable
fun rememberSignaturePadState() = remember { SignaturePadState() }

@Composable
fun SignaturePad(
    state: SignaturePadState,
    modifier: Modifier = Modifier,
    height: Dp = 220.dp,
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .onSizeChanged {
                // exportToFile uses these pixel sizes and falls back to 1 when layout has not run
                // yet.
                state.canvasWidthPx = it.width
                state.canvasHeightPx = it.height
            }
            .pointerInput(Unit) {
                // onDragStart begins a new path at the touch point, and each drag event adds a
                // line segment to that newest path.
                detectDragGestures(
                    onDragStart = { state.startStroke(it) },
                    onDrag = { change, _ -> state.appendPoint(change.position) },
                )
            },
        onDraw = remember<DrawScope.() -> Unit>(state) {
            {
                // The value is never used; only the read matters, because it links this lambda to
                // redrawTick.
                val read = state.tick // observe snapshot state for redraws
                // The paths are drawn with a 5px stroke here, while the exported image is rebuilt
                // from strokePoints with its own Paint.
                state.paths.forEach { path ->
                    drawPath(
                        path = path,
                        color = DeepBlue,
                        style = Stroke(width = 5f),
                    )
                }
            }
        }
    )
}
