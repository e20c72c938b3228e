package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import uk.co.dorvevan.cis.cis.next.data.forms.FormsPhotoFiles

/**
 * Draws [content]; a tap takes a photo with the camera into a new file of [FormsPhotoFiles], as
 * PhotoCaptureSlot does, and hands the file to [onPhotoCaptured]. A capture that saved nothing
 * calls [onError].
 */
@Composable
fun AddPhotoButton(
    modifier: Modifier = Modifier,
    onPhotoCaptured: (File) -> Unit,
    onError: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Saved so that the file is still known if the activity is recreated behind the camera.
    var pendingPath by rememberSaveable { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingPath?.let(::File)
        pendingPath = null
        if (file != null) {
            if (saved && file.length() > 0) onPhotoCaptured(file) else {
                file.delete()
                onError("No photo was taken.")
            }
        }
    }
    Box(
        modifier = modifier.clickable {
            val file = FormsPhotoFiles.newPhotoFile(context)
            pendingPath = file.absolutePath
            launcher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
        },
    ) { content() }
}
