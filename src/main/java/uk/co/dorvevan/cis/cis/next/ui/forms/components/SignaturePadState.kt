/*
 * Holds each signature stroke twice: as a Compose Path for on-screen drawing and as a raw point
 * list for export to a JPEG file. startStroke must run before appendPoint records anything,
 * because appendPoint with no open stroke returns at once. Every change bumps a snapshot-backed
 * counter, which is the only signal the UI can observe, since both lists are plain mutable lists.
 * The composable sets the canvas pixel size, and that size sets the size of the exported bitmap.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.components

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import java.io.File
import java.io.FileOutputStream

class SignaturePadState {
    private val pathList = mutableListOf<Path>()
    /**
     * Incrementing this counter invalidates any reader of tick, because pathList and strokePoints
     * are not snapshot state.
     */
    private var redrawTick by mutableIntStateOf(0)
    // Raw point lists kept alongside paths for export
    private val strokePoints = mutableListOf<MutableList<Offset>>()

    /**
     * This returns the live list typed as read-only, so callers see later strokes.
     */
    val paths: List<Path> get() = pathList

    var canvasWidthPx: Int = 0
    var canvasHeightPx: Int = 0

    val tick: Int get() = redrawTick

    fun startStroke(point: Offset) {
        val path = Path().apply { moveTo(point.x, point.y) }
        pathList.add(path)
        strokePoints.add(mutableListOf(point))
        redrawTick++
    }

    fun appendPoint(point: Offset) {
        // A drag that arrives before any startStroke does nothing.
        val path = pathList.lastOrNull() ?: return
        path.lineTo(point.x, point.y)
        strokePoints.lastOrNull()?.add(point)
        redrawTick++
    }

    fun clear() {
        pathList.clear()
        strokePoints.clear()
        redrawTick++
    }

    val isEmpty: Boolean get() = pathList.isEmpty()

    fun exportToFile(file: File): Boolean {
        if (isEmpty) return false
        // Bitmap.createBitmap throws for a width or height of 0, so a pad that was never laid out
        // (0x0) exports as 1x1.
        val width = canvasWidthPx.coerceAtLeast(1)
        val height = canvasHeightPx.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val android = AndroidCanvas(bitmap)
        // JPEG has no alpha channel, so the background is painted white first.
        android.drawColor(AndroidColor.WHITE)
        val paint = Paint().apply {
            color = AndroidColor.rgb(19, 31, 52)
            strokeWidth = 5f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }
        // Each pair of neighbouring points becomes one line, so 3 points give 2 segments and a
        // one-point stroke draws nothing.
        strokePoints.forEach { stroke ->
            for (i in 0 until stroke.size - 1) {
                android.drawLine(stroke[i].x, stroke[i].y, stroke[i + 1].x, stroke[i + 1].y, paint)
            }
        }
        // Any exception while opening or writing the file gives false.
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            true
        } catch (_: Exception) {
            false
        }
    }
}
