/*
 * Shows a full-screen Compose wizard that steps through a checkpoint's tasks one at a time. For
 * each task it collects a yes/no switch, a note and at most one photo. Answers live in one
 * TaskAnswerState per task, kept across recompositions, so moving Back and Next keeps what was
 * entered. Only the Next and Complete buttons run validation, which demands a note whenever the
 * switch is off. On Complete every task becomes a PatrolScanSubmitTaskDto, the captured photo
 * files are gathered, and both lists are handed to onComplete in one call.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointTaskModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitTaskDto
import uk.co.dorvevan.cis.cis.next.ui.forms.components.PhotoCaptureSlot
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import java.io.File

/**
 * Expects a non-empty tasks list, because the first composition reads tasks[0] straight away. The
 * answer holders are built from the tasks list seen on first composition.
 */
@Composable
fun PatrolTaskWizardSheet(
    tasks: List<PatrolCheckPointTaskModel>,
    onComplete: (List<PatrolScanSubmitTaskDto>, List<File>) -> Unit,
    onCancel: () -> Unit,
) {
    // Stays within 0 to tasks.size - 1, because Back only shows above index 0 and Next only shows
    // below the last index.
    var taskIndex by remember { mutableStateOf(0) }
    // One state holder per task.
    val answers = remember { tasks.map { TaskAnswerState(it) } }

    // Both lookups use the same index, so the card always shows the task and the answer state that
    // belong together.
    val current = tasks[taskIndex]
    val ans = answers[taskIndex]

    // Checks only the current task. It fails only when the switch is off and the note is blank:
    // "No" with "   " fails and sets the message, while "Yes" with an empty note passes. Moving
    // forward is possible only through Next, so each task passes this check the last time it is
    // left on the way to Complete.
    fun validate(): Boolean {
        if (!ans.yesNo && ans.note.isBlank()) {
            ans.errorMessage = "Enter notes to confirm task."
            return false
        }
        ans.errorMessage = null
        return true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows a one-based position: index 0 of 3 tasks reads "Task 1/3".
                Text("Task ${taskIndex + 1}/${tasks.size}", color = textOnNavy, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // Closing hands nothing back, so all answers entered in the sheet are dropped.
                IconButton(onClick = onCancel) { Icon(Icons.Default.Close, "Close", tint = textOnNavy) }
            }

            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = CardWhite),
                elevation = CardDefaults.cardElevation(8.dp),
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text(current.title.orEmpty(), color = OnCardPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    // These are the task's own notes from the model. They are separate from
                    // ans.note, which the user types below.
                    if (!current.notes.isNullOrBlank()) {
                        Text(current.notes.orEmpty(), color = OnCardMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    }

                    Row(
                        Modifier.fillMaxWidth().padding(top = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The label and its colour follow the switch, so "No" in red signals that
                        // a note is now required.
                        Text(
                            if (ans.yesNo) "Yes" else "No",
                            color = if (ans.yesNo) WarmSand else errorRed,
                            fontWeight = FontWeight.Bold,
                        )
                        Switch(
                            checked = ans.yesNo,
                            onCheckedChange = { ans.yesNo = it },
                            colors = SwitchDefaults.colors(checkedTrackColor = WarmSand),
                        )
                    }

                    // The label says the note is optional, but validate() requires it while the
                    // switch is off.
                    OutlinedTextField(
                        value = ans.note,
                        onValueChange = { ans.note = it },
                        label = { Text("Notes (optional)") },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        minLines = 3,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = OnCardPrimary,
                            unfocusedTextColor = OnCardPrimary,
                            focusedBorderColor = WarmSand,
                        ),
                    )
                    // The message is set or cleared only by validate(). Typing a note does not
                    // hide it until Next or Complete is pressed again.
                    if (ans.errorMessage != null) {
                        Text(ans.errorMessage.orEmpty(), color = errorRed, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }

                    Text(
                        "Photo (optional)",
                        color = OnCardMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
                    )
                    // Holds one photo per task. A new capture replaces the old one, and remove
                    // sets it back to null.
                    PhotoCaptureSlot(
                        photo = ans.photo,
                        onCaptured = { ans.photo = it },
                        onRemove = { ans.photo = null },
                        modifier = Modifier.size(90.dp),
                    )
                }
            }

            // The weighted spacer takes the leftover height, which pins the button row to the
            // bottom of the screen.
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Going back skips validation, so an unfinished answer can be left behind and
                // fixed later.
                if (taskIndex > 0) {
                    OutlinedButton(
                        onClick = { taskIndex-- },
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                        Text(" Back")
                    }
                }
                // When there is only one task, neither Back nor Next shows and only Complete
                // remains.
                if (taskIndex < tasks.size - 1) {
                    Button(
                        onClick = { if (validate()) taskIndex++ },
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                    ) {
                        Text("Next")
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, null)
                    }
                } else {
                    Button(
                        onClick = {
                            if (validate()) {
                                // Builds one DTO for every task, in task order. The task fields
                                // are copied from the model unchanged, while Notes keeps the
                                // task's own notes and ScanNote carries what the user typed.
                                val dtos = tasks.mapIndexed { i, t ->
                                    val a = answers[i]
                                    // Photos is null when no photo was taken, otherwise it is a
                                    // one-item list with the file's name. ScanNote becomes null
                                    // for a blank note. YesNo is sent as set.
                                    PatrolScanSubmitTaskDto(
                                        TaskId = t.taskId,
                                        PatrolCheckPointId = t.patrolCheckPointId,
                                        Notes = t.notes,
                                        Title = t.title,
                                        IsOneTime = t.isOneTime,
                                        CompletedOn = t.completedOn,
                                        // Photos are referenced by their file name.
                                        Photos = a.photo?.let { listOf(it.name) },
                                        ScanNote = a.note.takeIf { it.isNotBlank() },
                                        YesNo = a.yesNo,
                                    )
                                }
                                // Lists the files in task order and skips tasks without a photo.
                                // For example, photos on tasks 1 and 3 of three give two files, so
                                // file positions do not line up with DTO positions and only the
                                // names in Photos link them.
                                val files = answers.mapNotNull { it.photo }
                                // The DTO list and the file list are passed together in a single
                                // callback, and only after the current task passes validation.
                                onComplete(dtos, files)
                            }
                        },
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                    ) {
                        Text("Complete")
                        Icon(Icons.Default.CheckCircle, null)
                    }
                }
            }
        }
    }
}
