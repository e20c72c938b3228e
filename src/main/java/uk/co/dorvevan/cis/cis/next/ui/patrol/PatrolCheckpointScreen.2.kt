package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointModel
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.Ecru
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

// Bottom sheet shown when a checkpoint is scanned: notes field, photo strip and confirm button.
@Composable
private fun ScanCheckpointSheet(
    checkPoint: PatrolCheckPointModel,
    initialNotes: String = "",
    initialPhotos: List<File> = emptyList(),
    onConfirm: (notes: String, photos: List<File>) -> Unit,
    onDismiss: () -> Unit
) {
    // Initial values are read only on first composition because remember has no key, so later
    // changes to initialNotes or initialPhotos are ignored while the sheet stays shown.
    var notes by remember { mutableStateOf(initialNotes) }
    // The list is replaced on every add or remove rather than mutated, so assigning a new list is
    // what triggers recomposition of the photo strip.
    var photos by remember { mutableStateOf(initialPhotos) }
    // With skipPartiallyExpanded false, the sheet can rest at a half-height stop before fully
    // expanding.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // A null or blank tag name falls back to the sequence number; for example, sequence 3 gives
    // "Checkpoint 3".
    val tagName = checkPoint.tagName?.takeIf { it.isNotBlank() } ?: "Checkpoint ${checkPoint.sequence}"

    // Dismissing hands nothing back, so notes and photos typed or taken here are dropped unless
    // Confirm is pressed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CardWhite,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Icon + heading ────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        brush = Brush.linearGradient(listOf(WarmSand, Ecru)),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, and the tag name heading below carries the meaning.
                Icon(Icons.Filled.Nfc, contentDescription = null, tint = DeepBlue)
            }

            Text(
                text = tagName,
                modifier = Modifier.padding(top = 12.dp),
                color = OnCardPrimary,
                fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Add notes or photos for this checkpoint",
                modifier = Modifier.padding(top = 2.dp, bottom = 20.dp),
                color = OnCardMuted,
                fontSize = 13.sp,
            )

            // ── Notes ─────────────────────────────────────────────────────────
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Add a note…", color = OnCardMuted, fontSize = 14.sp)
                },
                minLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor     = OnCardPrimary,
                    unfocusedTextColor   = OnCardPrimary,
                    focusedBorderColor   = WarmSand,
                    unfocusedBorderColor = CardBorder,
                    focusedLabelColor    = WarmSand,
                    unfocusedLabelColor  = OnCardMuted,
                ),
            )

            // ── Photos ────────────────────────────────────────────────────────
            Text(
                text = "Photos (optional)",
                modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
                color = OnCardMuted,
                fontSize = 12.sp,
            )

            androidx.compose.foundation.lazy.LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // LazyRow requires unique keys, so each file path may appear only once in the
                // list.
                items(photos, key = { it.absolutePath }) { photo ->
                    Box(modifier = Modifier.size(72.dp)) {
                        // The image is clipped after filling the box, so Crop fills the whole 72dp
                        // square within rounded corners.
                        AsyncImage(
                            model = photo,
                            contentDescription = "Photo",
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        // Remove button
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(DeepBlue.copy(alpha = 0.75f))
                                .clickable { photos = photos - photo },
                            contentAlignment = Alignment.Center,
                        ) {
                            // This Close icon has its own description, so the remove button can be
                            // found by accessibility services.
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "Remove",
                                tint = Color.White,
                                modifier = Modifier.size(12.dp),
                            )
                        }
                    }
                }
                // The add button is always the last item, after every photo.
                item {
                    // Each captured file is appended to the end of the list. Because onError is
                    // empty, a failed capture changes nothing here.
                    AddPhotoButton(
                        modifier = Modifier.size(72.dp),
                        onPhotoCaptured = { photos = photos + it },
                        onError = {},
                    ) {
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(WarmSand.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.Add,
                                contentDescription = "Add photo",
                                tint = DeepBlue,
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }
                }
            }

            // ── Confirm ───────────────────────────────────────────────────────
            Button(
                onClick = { onConfirm(notes, photos) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 24.dp)
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WarmSand,
                    contentColor   = DeepBlue,
                ),
            ) {
                // onConfirm receives the notes and photos exactly as they are, including an empty
                // string or an empty list, with no trimming or checks.
                Text(
                    text = "Confirm Checkpoint",
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
