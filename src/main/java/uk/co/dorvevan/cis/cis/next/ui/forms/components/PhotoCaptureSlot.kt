package uk.co.dorvevan.cis.cis.next.ui.forms.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import uk.co.dorvevan.cis.cis.next.data.forms.FormsPhotoFiles
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy

/**
 * A square photo slot: the photo's thumbnail with a remove control, or an add tile that takes a
 * photo through [rememberPhotoCapture].
 */
@Composable
fun PhotoCaptureSlot(
    photo: File?,
    onCaptured: (File) -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val takePhoto = rememberPhotoCapture { it?.let(onCaptured) }
    val shape = RoundedCornerShape(12.dp)
    Box(modifier = modifier.aspectRatio(1f).clip(shape).border(1.dp, CardBorder, shape)) {
        if (photo != null) {
            AsyncImage(
                model = photo,
                contentDescription = "Photo",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(28.dp)
                    .background(DeepBlue.copy(alpha = 0.7f), CircleShape),
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Remove photo", tint = textOnNavy, modifier = Modifier.size(16.dp))
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = takePhoto),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Outlined.AddAPhoto, contentDescription = null, tint = OnCardMuted)
                Text("Add photo", color = OnCardMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * Takes a photo with the camera into a new file of [FormsPhotoFiles], shared through the app's
 * FileProvider; the returned function starts the camera. [onResult] gets the file, or null (the
 * empty file deleted) when the camera saved nothing.
 */
@Composable
fun rememberPhotoCapture(onResult: (File?) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Saved so that the file is still known if the activity is recreated behind the camera.
    var pendingPath by rememberSaveable { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingPath?.let(::File) ?: return@rememberLauncherForActivityResult
        pendingPath = null
        if (saved && file.length() > 0) onResult(file) else {
            file.delete()
            onResult(null)
        }
    }
    return {
        val file = FormsPhotoFiles.newPhotoFile(context)
        pendingPath = file.absolutePath
        launcher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
    }
}
