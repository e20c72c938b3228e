package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File
import uk.co.dorvevan.cis.cis.next.ui.forms.components.rememberPhotoCapture

/**
 * Draws [content]; a tap takes a photo through [rememberPhotoCapture], as PhotoCaptureSlot does,
 * and hands the file to [onPhotoCaptured]. A capture that saved nothing calls [onError].
 */
@Composable
fun AddPhotoButton(
    modifier: Modifier = Modifier,
    onPhotoCaptured: (File) -> Unit,
    onError: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val takePhoto = rememberPhotoCapture { file -> if (file != null) onPhotoCaptured(file) else onError("No photo was taken.") }
    Box(modifier = modifier.clickable(onClick = takePhoto)) { content() }
}
