/*
 * Each field of a task answer is its own Compose state, so writing one recomposes the UI that
 * reads it.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointTaskModel

/** Compose state for the answer to one checkpoint task. */
internal class TaskAnswerState(initial: PatrolCheckPointTaskModel) {
    var yesNo by mutableStateOf(initial.yesNo)
    /**
     * A null scan note becomes an empty string.
     */
    var note by mutableStateOf(initial.scanNote ?: "")
    /**
     * The photo and error start null whatever the task holds.
     */
    var photo by mutableStateOf<File?>(null)
    var errorMessage by mutableStateOf<String?>(null)
}
