/*
 * Decides how a tag not found in a patrol is handled: it prompts when learn mode is on and
 * otherwise refuses with a message.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

object LearnModePolicy {

    sealed class Decision {
        object Prompt : Decision()
        data class Refuse(val message: String) : Decision()
    }

    fun onUnknownTag(
        learnModeEnabled: Boolean,
        tagId: String,
        patrolName: String
    ): Decision {
        // Only learnModeEnabled picks the outcome; tagId and patrolName are used only in the
        // refusal text.
        return if (learnModeEnabled) {
            Decision.Prompt
        } else {
            Decision.Refuse(
                "Tag '$tagId' was not found in patrol '$patrolName'. Learn mode is not activated to add this tag to this patrol."
            )
        }
    }
}
